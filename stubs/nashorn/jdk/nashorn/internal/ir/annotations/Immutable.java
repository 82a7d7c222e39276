// Stand-in for the JDK's removed nashorn marker annotation (gone since JDK 15): marks nothing, does nothing.
package jdk.nashorn.internal.ir.annotations;

public @interface Immutable {
}

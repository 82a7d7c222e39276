/*
 * Holds the state shared by deploy file kinds: the file on disk, its revision and the objects it
 * touches. Subclasses fill the revision and the object list in their constructors, reading the
 * file text through getAttachText. The parsing methods throw unless a subclass overrides them.
 */
package ru.zenlera.deployfiles;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

public abstract class AbstractDeployFile implements DeployFile{

    File tempFile;
    long revision;
    ArrayList<String> affectedObjects;

    protected AbstractDeployFile(String pathname) {
        this.tempFile = new File(pathname);
    }

    protected AbstractDeployFile(File file){
        this.tempFile = file;
    }

    @Override
    public ArrayList<String> getAffectedObjects () {
        // Returns a copy, so callers cannot change the stored list; fillAffectedObjects must have
        // set the list first.
        return new ArrayList<>(affectedObjects);
    }

    public File getTempFile() {
        return  new File(tempFile.getPath());
    }

    @Override
    public String getText()  {
        return null;
    }

    @Override
    public void fillAffectedObjects () throws IOException {
        throw new UnsupportedOperationException("This method is not implemented by default!");
    }

    @Override
    public long getRevision() {
        return revision;
    }

    @Override
    public void parseAttributes() throws IOException {
        throw new UnsupportedOperationException("This method is not implemented by default!");
    }

    String getAttachText() throws IOException{
        // Reads the whole file on every call and decodes it with the platform default charset.
        return new String(Files.readAllBytes(tempFile.toPath()));
    }

}

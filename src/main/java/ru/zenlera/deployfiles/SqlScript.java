/*
 * Models an SQL deploy script whose text carries name = value attributes and whose affected
 * objects depend on the type attribute. The constructor parses the attributes first, then fills
 * the object list, because the type it switches on comes from that parse; I/O failures become a
 * RuntimeException. For type oci the script refers to package files by path, and the package names
 * are read from those files. For sql and ddl, table names are taken from the statements in the
 * script itself.
 */
package ru.zenlera.deployfiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenlera.config.Config;

public class SqlScript extends AbstractDeployFile {

    private static final String REVISION_ATTR_NAME = "revision";
    private static final String TYPE_ATTR_NAME = "type";
    private static final String SPEC_ATTR_NAME = "spec";
    private static final String BODY_ATTR_NAME = "body";
    private static final String ONLY_FOR_ATTR_NAME = "onlyfor";
    private static final String EXCLUDE_ATTR_NAME = "exclude";

    /**
     * Stays empty when there is no type attribute, which sends fillAffectedObjects to its default
     * case and leaves an empty list.
     */
    private String type = "";
    private String spec;
    private String body;
    private int[] only_for;
    private int[] exclude;

    public SqlScript(String pathname) {
        super(pathname);
        try {
            // Must run before fillAffectedObjects, which reads type. A non-numeric revision value
            // throws NumberFormatException, which is not wrapped.
            parseAttributes();
            fillAffectedObjects();
        }catch (IOException e){
            throw new RuntimeException("Cannot create instance of deploy file " + tempFile.getName() + "\nError:" + e.getMessage());
        }
    }

    @Override
    public void fillAffectedObjects() throws IOException {
        affectedObjects = new ArrayList<>();
        String attachText = getAttachText();
        switch (this.type) {
            case "oci":
                // Matches each @R:\ reference, optionally preceded by an --attrs(...) block, and
                // captures the rest of that line as the path, e.g. '@R:\pkg\a.sql' gives
                // 'pkg\a.sql'.
                Pattern p = Pattern.compile("((--attrs|--)*\\((?<attrs>.*)\\))*(\\n|\\t|\\r|\\s)*@R:\\\\((?<packagepath>.+))*");
                Matcher m = p.matcher(attachText);
                //на вход в getObjectName нужно получить файл, в котором и нужно искать имя создаваемого пакета
                while (m.find()) {
                    if (m.group("packagepath") != null && m.group("packagepath") != "")
                    {
                        // Resolves the path against the repopath configuration property;
                        // getObjectName then reads the package name from that file.
                        String packagePath = Config.INSTANCE.getProperty("repopath") + "//" + m.group("packagepath");
                        String pckName = getObjectName(new File(packagePath));
                        // Duplicates are skipped, so each package appears once, in first-seen
                        // order.
                        if (!this.affectedObjects.contains(pckName))
                            this.affectedObjects.add(pckName);
                    }
                }
                break;
            //Для остальных sql-скриптов
            case "sql":
            case "ddl":
                // Keywords match in lower case only, and .* stays within one line but is greedy:
                // 'insert into orders values (1)' gives orders, while 'select a from t1 where x in
                // (select b from t2)' gives only t2.
                p = Pattern.compile("((drop|alter|update|delete|truncate).*(table|view|materialized package)|insert.*into|select.*from)(\\s|\\n|\\t)(?<tablename>\\w+)");
                m = p.matcher(attachText);
                while (m.find()){
                    String tableName = m.group("tablename");
                    // dual is skipped only as an exact name; any name containing tmp is skipped.
                    if (!this.affectedObjects.contains(tableName)  && !tableName.matches("dual") && !tableName.contains("tmp"))
                        this.affectedObjects.add(tableName);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads line by line and stops at the first line matching create or replace <type> <name>,
     * ignoring case; if no line matches, it returns the initial empty name.
     */
    private String getObjectName(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line = reader.readLine();
        String name = "";
        //Проходимся по всем строкам, пока не встретим create or replace
        while (line != null && name == "") {
            // The lookahead rejects a name starting with body, so 'create or replace package body
            // p' does not match and the name comes from the spec line.
            Pattern revCheck = Pattern.compile("create(\\s|\\t|\\r)+or(\\s|\\t|\\r)+replace(\\s|\\t|\\r)+(?<type>\\w+)(\\s|\\t|\\r)+(?!body)(?<pckgname>\\w+)", Pattern.CASE_INSENSITIVE);
            Matcher revMatcher = revCheck.matcher(line);
            if (revMatcher.find()) {
                name = revMatcher.group("pckgname");
            }
            line = reader.readLine();
        }
        reader.close();
        return name;
    }

    @Override
    public void parseAttributes() throws IOException {
        String attachText = getAttachText();
        // Names drop "_" and "-" and are lowercased, e.g. "Re_Vision = 12" sets revision. Later
        // pairs overwrite earlier ones, and unknown names are ignored.
        Pattern p = Pattern.compile("(?<name>\\w+)[\\s\\t\\n]*=[\\s\\t\\n]*(?<value>[\\w|\\d|\\-|\\_|,]+)");
        Matcher m = p.matcher(attachText);
        while (m.find()){
            String attrName = m.group("name").replace("_", "").replace("-", "").toLowerCase();
            String attrValue = m.group("value");
            switch (attrName){
                case SqlScript.REVISION_ATTR_NAME: this.revision = Long.parseLong(attrValue);
                    break;
                case SqlScript.TYPE_ATTR_NAME: this.type = attrValue;
                    break;
                case SqlScript.SPEC_ATTR_NAME: this.spec = attrValue;
                    break;
                case SqlScript.BODY_ATTR_NAME: this.body = attrValue;
                    break;
                case SqlScript.ONLY_FOR_ATTR_NAME: {
                    // Splits on runs of non-digits, e.g. '1,2,5' gives [1, 2, 5]; a value starting
                    // with a non-digit yields a leading empty piece, and parseInt then throws.
                    String[] stringArr = attrValue.split("\\D+");
                    this.only_for = new int[stringArr.length];
                    for (int i = 0; i < stringArr.length; i++) {
                        this.only_for[i] = Integer.parseInt(stringArr[i]);
                    }
                    break;
                }
                case SqlScript.EXCLUDE_ATTR_NAME: {
                    // Parsed the same way as onlyfor.
                    String[] stringArr = attrValue.split("\\D+");
                    this.exclude = new int[stringArr.length];
                    for (int i = 0; i < stringArr.length; i++) {
                        this.exclude[i] = Integer.parseInt(stringArr[i]);
                    }
                    break;
                }
                default: break;
            }
        }

    }

}

/*
 * Models a web deploy file whose lines starting with / name the objects it touches. The revision
 * is read from a separate sibling file chosen by the file name. The constructor fills the object
 * list, then the revision; parseAttributes is not overridden and still throws.
 */
package ru.zenlera.deployfiles;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebScript extends AbstractDeployFile {

    public WebScript(String pathname) {
        super(pathname);
        try {
            fillAffectedObjects();
            getWebRevision();
        }catch (IOException e){
            throw new RuntimeException("Cannot create instance of deploy file " + tempFile.getName() + "\nError:" + e.getMessage());
        }
    }

    @Override
    public void fillAffectedObjects() throws IOException {
        affectedObjects = new ArrayList<>();
        String attachText = getAttachText();
        // Each line starting with / yields the rest of that line, e.g. '/css/main.css' gives
        // 'css/main.css'.
        Pattern p = Pattern.compile("(?m)^(\\/)(?<objname>.+)$");
        Matcher m = p.matcher(attachText);
        System.out.println(m);
        while (m.find()){
            if (m.group("objname") != null && m.group("objname") != "")
            {
                String objName = m.group("objname");
                if (!this.affectedObjects.contains(objName))
                    this.affectedObjects.add(objName);
            }
        }
    }

    private void getWebRevision()  {
        // \w includes _, so everything after the first underscore up to a dot is taken:
        // 'deploy_main_v2.web' reads main_v2_revision from the same directory.
        Pattern p = Pattern.compile("_(?<revfilename>[\\w0-9]+)");
        Matcher m = p.matcher(tempFile.getName());
        if (m.find())
        {
            try {
                String revFileName =  m.group("revfilename") + "_revision";
                File revFile = new File(tempFile.getAbsoluteFile().getParentFile().getAbsolutePath() + File.separator + revFileName);
                String rev = new String(Files.readAllBytes(revFile.toPath()));
                this.revision = Long.parseLong(rev.trim());
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

}

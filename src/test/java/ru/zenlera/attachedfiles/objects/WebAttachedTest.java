/*
 * Checks that WebAttached takes a page's text from the committed state of master in the deploy
 * repository TestEnv sets up, not from the file on disk.
 */
package ru.zenlera.attachedfiles.objects;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import ru.zenlera.TestEnv;

public class WebAttachedTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestEnv.init();
    }

    @Test
    public void sourceComesFromMasterOfDeployRepository() throws Exception {
        // Relative to DEPLOY_REPO, so the same "web/index.html" serves both for the git calls and
        // for WebAttached.
        File page = new File(TestEnv.DEPLOY_REPO, "web/index.html");
        FileUtils.writeStringToFile(page, "<h1>Заказы</h1>\n", StandardCharsets.UTF_8);
        TestEnv.git("add", "web/index.html");
        TestEnv.git("commit", "-q", "-m", "Orders page");
        // not committed: master still holds the committed text
        FileUtils.writeStringToFile(page, "<h1>draft</h1>\n", StandardCharsets.UTF_8);

        WebAttached attached = new WebAttached("15", "web/index.html");
        assertEquals("<h1>Заказы</h1>\n", attached.getSourceCode());
    }
}

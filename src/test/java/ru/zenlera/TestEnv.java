package ru.zenlera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import stubs.JiraStub;

/**
 * Lays out the tests' working directory (target/test-work) as the project root is laid out: the
 * shipped resources/ with Jira on a free port, and the sample deploy folders of stubs/, the deploy
 * folder a git repository on branch master. Then it starts the Jira stand-in. Runs before any
 * settings load.
 */
public final class TestEnv {
    public static final File STUBS = new File(System.getProperty("project.root"), "stubs");
    public static final File DEPLOY_REPO = new File("stubs/deploy");
    private static boolean ready;

    public interface Action {
        void run() throws Exception;
    }

    public static synchronized void init() throws Exception {
        if (ready) {
            return;
        }
        FileUtils.deleteDirectory(new File("stubs"));
        FileUtils.copyDirectory(new File(STUBS.getParentFile(), "resources"), new File("resources"));
        FileUtils.copyDirectory(new File(STUBS, "deploy"), DEPLOY_REPO);
        FileUtils.copyDirectory(new File(STUBS, "repo"), new File("stubs/repo"));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File jiraSettings = new File("resources/jiraconsts.json");
        FileUtils.writeStringToFile(jiraSettings, FileUtils.readFileToString(jiraSettings, StandardCharsets.UTF_8)
                .replace("localhost:8080", "localhost:" + port), StandardCharsets.UTF_8);
        git("init", "-q", "-b", "master");
        git("add", "-A");
        git("commit", "-q", "-m", "Deploy files");
        JiraStub.start(port);
        ready = true;
    }

    public static void git(String... args) throws Exception {
        String[] command = new String[args.length + 5];
        System.arraycopy(new String[]{"git", "-c", "user.name=Tests", "-c", "user.email=tests@localhost"}, 0, command, 0, 5);
        System.arraycopy(args, 0, command, 5, args.length);
        Process git = new ProcessBuilder(command).directory(DEPLOY_REPO).inheritIO().start();
        if (git.waitFor() != 0) {
            throw new IllegalStateException("git " + String.join(" ", args) + " failed");
        }
    }

    /**
     * @return what the action printed to System.out
     */
    public static String out(Action action) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }
}

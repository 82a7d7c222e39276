package ru.zenlera.git;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads files of a git repository through the git command line.
 */
public class GitWork {
    private final String repoPath;

    public GitWork(String repoPath) {
        this.repoPath = repoPath;
    }

    /**
     * Получает содержимое файла в заданной ветке репозитория
     * @param branch Имя ветки
     * @param pathInRepo Путь к файлу от корня репозитория
     * @return Текст файла, или null, если git не смог его отдать (ошибка печатается)
     */
    public String gitGetSourceCode(String branch, String pathInRepo) {
        try {
            ProcessBuilder pb = new ProcessBuilder("git", "show", branch + ":" + pathInRepo);
            pb.directory(new File(repoPath));
            Process gitProcess = pb.start();
            InputStream is = gitProcess.getInputStream();
            String source = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            String errors = new String(gitProcess.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            if (gitProcess.waitFor() != 0) {
                System.err.println("Can't read " + pathInRepo + " from branch " + branch + ":\n" + errors);
                return null;
            }
            return source;
        } catch (Exception e) {
            System.err.println("Git error:\n" + e);
            return null;
        }
    }
}

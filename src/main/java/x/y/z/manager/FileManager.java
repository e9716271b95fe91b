package x.y.z.manager;

import java.io.File;

public class FileManager {

    /**
     * 删除目录下的所有文件和子目录, 目录本身保留
     */
    public static void deleteFiles(File dir) {
        // Null when dir is not a directory or cannot be read; then nothing is deleted.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // A subdirectory is emptied first because delete fails on a directory that is not
                // empty.
                deleteFiles(file);
            }
            file.delete();
        }
    }
}

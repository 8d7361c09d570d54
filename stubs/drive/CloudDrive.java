package drive;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the online drive behind the online backup. The real drive is a sign-in service that
 * can't be reached here, so this keeps the files in a local folder of the app ("drive"): upload,
 * list, download and delete work on those files.
 */
public class CloudDrive {
    private final File folder;

    public CloudDrive(Context context) {
        folder = new File(context.getFilesDir(), "drive");
    }

    public void upload(String name, byte[] data) throws IOException {
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(data);
        }
    }

    // Names of the stored files, newest first.
    public List<String> list() {
        File[] files = folder.listFiles();
        if (files == null)
            return new ArrayList<>();
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        List<String> names = new ArrayList<>();
        for (File file : files)
            names.add(file.getName());
        return names;
    }

    public byte[] download(String name) throws IOException {
        return Files.readAllBytes(new File(folder, name).toPath());
    }

    public boolean delete(String name) {
        return new File(folder, name).delete();
    }
}

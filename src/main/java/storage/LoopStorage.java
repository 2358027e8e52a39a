package storage;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class LoopStorage {

    private LoopStorage() {
    }

    /** The stored loops of one kind, sorted by name: the files in loops/videos or loops/images under the app's files folder. */
    public static List<File> getLoopList(Context context, boolean isVideo) {
        // listFiles returns null when the folder is missing or unreadable, which gives an empty
        // list.
        File[] files = new File(context.getFilesDir(), isVideo ? "loops/videos" : "loops/images").listFiles();
        List<File> loops = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        // File compares by path, so names sort as text: "10" comes before "2".
        Collections.sort(loops);
        return loops;
    }
}

// Stand-in for the EpMedia library's EpEditor (package VideoHandle), whose ffmpeg is a native
// library: runs the command line with the system's ffmpeg in a background process and reports
// the result to the OnEditorListener from that thread.
package VideoHandle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class EpEditor {

    private EpEditor() {
    }

    /**
     * cmd holds ffmpeg's arguments separated by spaces; duration (the output length) is not used.
     */
    public static void execCmd(final String cmd, final long duration, final OnEditorListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> command = new ArrayList<>();
                command.add("ffmpeg");
                // ffmpeg reads no answers or keys from stdin here.
                command.add("-nostdin");
                command.addAll(Arrays.asList(cmd.trim().split("\\s+")));
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    // ffmpeg's output is read to its end so that the process never blocks on it.
                    InputStream out = process.getInputStream();
                    while (out.read(new byte[4096]) != -1) {
                    }
                    if (process.waitFor() == 0) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure();
                    }
                } catch (IOException e) {
                    listener.onFailure();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    listener.onFailure();
                }
            }
        }, "EpEditor").start();
    }
}

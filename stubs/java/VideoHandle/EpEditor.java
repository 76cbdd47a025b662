// Stand-in for the EpMedia library's EpEditor (package VideoHandle), whose ffmpeg is a native
// library: runs the command line with the system's ffmpeg in a background process and reports
// the result to the OnEditorListener from that thread.
package VideoHandle;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EpEditor {

    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private EpEditor() {
    }

    /**
     * cmd holds ffmpeg's arguments separated by spaces; duration is the output length in seconds,
     * used for onProgress.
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
                    readOutput(new BufferedInputStream(process.getInputStream()), duration, listener);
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

    // ffmpeg ends its status lines with '\r'; each "time=" it prints is a progress step.
    private static void readOutput(InputStream in, long duration, OnEditorListener listener) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c != '\r' && c != '\n') {
                line.append((char) c);
                continue;
            }
            Matcher matcher = TIME.matcher(line);
            if (duration > 0 && matcher.find()) {
                float seconds = Integer.parseInt(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60
                        + Float.parseFloat(matcher.group(3));
                listener.onProgress(Math.min(1f, seconds / duration));
            }
            line.setLength(0);
        }
    }
}

// Stand-in for the app's config and pictures servers (ConfigRepository's remote config URL and
// pictures.json host): a small HTTP server on this machine, on an ephemeral port of 127.0.0.1.
//   POST /config?accesskey=...    answers with the config file it is given, when the accesskey is
//                                 the signature ConfigRepository.buildSignature makes of the form
//                                 fields (client_name, client_version, timestamp, category);
//                                 403 otherwise.
//   GET  /pictures.json           a JSON list of DataPicture built from the PNGs in the pictures
//                                 folder: <folder>/<category>/<name>.png (a name found in several
//                                 category folders is one picture in all of them); metaId = name,
//                                 isFree when the name ends in "_free", addDate = the file's
//                                 modification time in ms (made distinct), imageURL and coverURL =
//                                 this server's /pictures/<name>.png.
//   GET  /pictures/<name>.png     that PNG.
package stubserver;

import com.calrevex.coloring.pixpaint.data.ConfigRepository;
import com.calrevex.coloring.pixpaint.model.DataAppConfigParams;
import com.calrevex.coloring.pixpaint.model.DataPicture;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigServer {

    private final File configFile;
    private final File picturesDir;
    private HttpServer server;
    private String baseUrl;

    public ConfigServer(File configFile, File picturesDir) {
        this.configFile = configFile;
        this.picturesDir = picturesDir;
    }

    /** Starts on an ephemeral port and returns the base URL, e.g. http://127.0.0.1:40123 */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/config", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleConfig(exchange);
            }
        });
        server.createContext("/pictures.json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handlePictureList(exchange);
            }
        });
        server.createContext("/pictures/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handlePicture(exchange);
            }
        });
        server.start();
        return baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    private void handleConfig(HttpExchange exchange) throws IOException {
        if (!"/config".equals(exchange.getRequestURI().getPath()) || !"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        DataAppConfigParams params = new DataAppConfigParams();
        params.setClient_name(form.get("client_name"));
        params.setClient_version(form.get("client_version"));
        params.setCategory(form.get("category"));
        String accessKey = query.get("accesskey");
        boolean signed;
        try {
            params.setTimestamp(Long.valueOf(form.get("timestamp")));
            signed = accessKey != null && accessKey.equals(ConfigRepository.INSTANCE.buildSignature(params));
        } catch (NumberFormatException e) {
            signed = false;
        }
        if (!signed) {
            send(exchange, 403, "text/plain", "bad accesskey".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(configFile.toPath()));
    }

    private void handlePictureList(HttpExchange exchange) throws IOException {
        if (!"/pictures.json".equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        Map<String, File> files = new HashMap<>();
        List<DataPicture> pictures = scanPictures(files);
        send(exchange, 200, "application/json; charset=utf-8",
                new Gson().toJson(pictures).getBytes(StandardCharsets.UTF_8));
    }

    private void handlePicture(HttpExchange exchange) throws IOException {
        Map<String, File> files = new HashMap<>();
        scanPictures(files);
        String name = exchange.getRequestURI().getPath().substring("/pictures/".length());
        File file = files.get(name);
        if (file == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
    }

    /** Builds the picture list from the folder; fills files with "<name>.png" -> its file. */
    private List<DataPicture> scanPictures(Map<String, File> files) {
        Map<String, DataPicture> pictures = new LinkedHashMap<>();
        Set<Long> usedDates = new HashSet<>();
        File[] categoryDirs = picturesDir.listFiles();
        if (categoryDirs == null) {
            return new ArrayList<>();
        }
        Arrays.sort(categoryDirs);
        for (File categoryDir : categoryDirs) {
            File[] pngs = categoryDir.listFiles();
            if (!categoryDir.isDirectory() || pngs == null) {
                continue;
            }
            Arrays.sort(pngs);
            for (File png : pngs) {
                String fileName = png.getName();
                if (!png.isFile() || !fileName.endsWith(".png")) {
                    continue;
                }
                String name = fileName.substring(0, fileName.length() - ".png".length());
                DataPicture picture = pictures.get(name);
                if (picture == null) {
                    // The app's date sort needs distinct dates.
                    long addDate = png.lastModified();
                    while (!usedDates.add(addDate)) {
                        addDate++;
                    }
                    String url = baseUrl + "/pictures/" + fileName;
                    picture = new DataPicture();
                    picture.setMetaId(name);
                    picture.setImageURL(url);
                    picture.setCoverURL(url);
                    picture.setFree(name.endsWith("_free"));
                    picture.setAddDate(addDate);
                    picture.setCategories(new ArrayList<String>());
                    pictures.put(name, picture);
                    files.put(fileName, png);
                }
                picture.getCategories().add(categoryDir.getName());
            }
        }
        return new ArrayList<>(pictures.values());
    }

    private static Map<String, String> parseForm(String encoded) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}

// Stand-in for the online store's server: serves the five pack lists at the paths of StoreActivity's URLs, each
// pack's cover and thumb, and each pack's zip, built when it is asked for, from the data folder beside it (a folder
// per pack under stickers/, backgrounds/, borders/, frames/ and pips/); a file that stands in the data folder, a
// ready zip too, is served as it is. The app reaches it as its HTTP proxy.
// Run: java stubs/store-server/store/StoreServer.java PORT [DATA_FOLDER]
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StoreServer {
    private static final Map<String, String> LISTS = Map.of(
            "/api/store/getStickersList", "stickers",
            "/api/store/getBackgroundsList", "backgrounds",
            "/api/store/getFramesList", "frames",
            "/api/store/getBordersList", "borders",
            "/api/pip/getPips", "pips");

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 1 ? args[1] : "stubs/store-server/data");
        start(Integer.parseInt(args[0]), data);
        System.out.println("store stand-in on 127.0.0.1:" + args[0] + " serving " + data);
    }

    public static HttpServer start(int port, final File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, data);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File data) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
        String type = LISTS.get(path);
        if (type != null) {
            send(exchange, 200, "application/json", list(new File(data, type), type, base).getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = path.startsWith("/files/") ? new File(data, path.substring(7)) : null;
        if (file != null && file.isFile()) {
            send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
            return;
        }
        File pack = file == null ? null : new File(file.getParentFile(), file.getName().replaceAll("\\.zip$", ""));
        if (pack != null && file.getName().endsWith(".zip") && pack.isDirectory()) {
            send(exchange, 200, "application/zip", zip(pack));
            return;
        }
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static String contentType(String name) {
        return name.endsWith(".png") ? "image/png" : name.endsWith(".zip") ? "application/zip" : "image/jpeg";
    }

    private static boolean hasConf(File pack) {
        return !new File(pack, "pack.json").isFile();
    }

    /** Sticker and background packs carry their pack.json fields; borders, frames and pips an id and a thumb. */
    private static String list(File folder, String type, String base) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (File pack : packs(folder)) {
            String name = pack.getName();
            String url = base + type + "/" + name;
            if (json.length() > 1) {
                json.append(",");
            }
            if (hasConf(pack)) {
                json.append("{\"id\": \"").append(name).append("\", \"thumb\": \"").append(url).append("/thumb.png\"");
            } else {
                String fields = new String(Files.readAllBytes(new File(pack, "pack.json").toPath()), StandardCharsets.UTF_8).trim();
                json.append(fields, 0, fields.lastIndexOf('}')).append(", \"folder\": \"").append(name)
                        .append("\", \"cover\": \"").append(url).append("/cover.png\"");
            }
            json.append(", \"zipfile\": \"").append(url).append(".zip\"}");
        }
        return json.append("]").toString();
    }

    private static File[] packs(File folder) {
        File[] packs = folder.listFiles(File::isDirectory);
        if (packs == null) {
            return new File[0];
        }
        Arrays.sort(packs);
        return packs;
    }

    /**
     * A sticker or background pack's files at the zip's root, but its pack.json and cover; a border's, frame's or
     * pip's images in a folder named after it, beside a conf.json that names them.
     */
    private static byte[] zip(File pack) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            String name = pack.getName();
            String prefix = "";
            if (hasConf(pack)) {
                prefix = name + "/";
                String conf = "{\"id\": \"" + name + "\", \"frame\": \"" + prefix + "frame.png\", \"thumb\": \""
                        + prefix + "thumb.png\", \"assets\": \"0\"}";
                zip.putNextEntry(new ZipEntry("conf.json"));
                zip.write(conf.getBytes(StandardCharsets.UTF_8));
            }
            File[] files = pack.listFiles(File::isFile);
            Arrays.sort(files);
            for (File file : files) {
                if (!file.getName().equals("pack.json") && !file.getName().equals("cover.png")) {
                    zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                    zip.write(Files.readAllBytes(file.toPath()));
                }
            }
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

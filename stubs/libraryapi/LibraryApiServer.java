package libraryapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stand-in for the library's web API, which cannot be reached here. getBooks lists the PDF files
 * of a folder as {"books":[{id,title,url,size,image}]}; /files/ serves those books and their
 * covers (NAME.png beside NAME.pdf). It listens on the loopback address only.
 */
public class LibraryApiServer {
    public final File folder;
    public final HttpServer server;

    /** Starts serving folder on the given port, or on a free one when port is 0. */
    public LibraryApiServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/GermanLibrary/api/api.php", this::answerApi);
        server.createContext("/files/", this::answerFile);
        server.start();
    }

    public String address() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** The catalogue address, for the app's api_url setting. */
    public String booksUrl() {
        return address() + "/GermanLibrary/api/api.php?do=getBooks";
    }

    public void stop() {
        server.stop(0);
    }

    public static String readableSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    private String fileUrl(String name) {
        return address() + "/files/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private void answerApi(HttpExchange exchange) throws IOException {
        if (!"do=getBooks".equals(exchange.getRequestURI().getQuery())) {
            send(exchange, 404, "text/plain", "unknown request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".pdf"));
        Arrays.sort(files);
        JSONArray books = new JSONArray();
        try {
            for (File file : files) {
                String name = file.getName().substring(0, file.getName().length() - 4);
                books.put(new JSONObject()
                        .put("id", name)
                        .put("title", name.replace('_', ' '))
                        .put("url", fileUrl(file.getName()))
                        .put("size", readableSize(file.length()))
                        .put("image", fileUrl(name + ".png")));
            }
            send(exchange, 200, "application/json", new JSONObject().put("books", books).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void answerFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, name.endsWith(".png") ? "image/png" : "application/pdf", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(body);
        }
    }
}

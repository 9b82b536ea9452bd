// Stand-in for the book server (stubs/, not part of the app): a JDK-only HTTP server that answers
// from the plain files in stubs/data. Start in the project folder: java stubs/BookServer.java [port]
// (8080 by default; 0 picks a free port, printed on the first line).
//   /books                   books.txt, a book a line: id|title|author|status|cover
//   /book/{id}/chapters      the {n}.txt files of data/{id} in order: first line is the chapter name
//   /chapter/{id}/{n}        the text of data/{id}/{n}.txt after its first line
//   /book/{id}/comments      data/{id}/comments.txt, a comment a line: user|time|content
//   /images/{file}, /fonts/{file}   files of data/covers and data/fonts
// Anything else answers 404.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BookServer {

    static final Path DATA = Path.of(System.getProperty("data", "stubs/data"));

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        System.out.println("BookServer on port " + server.getAddress().getPort());
    }

    static byte[] answer(String path) throws IOException {
        String[] p = path.substring(1).split("/");
        if (!path.matches("(/\\w[\\w.]*)+")) {
            return null;
        }
        Path book = DATA.resolve(p.length > 1 ? p[1] : "none");
        if (p[0].equals("books") && p.length == 1) {
            return json(Files.readAllLines(DATA.resolve("books.txt")), "_id", "title", "author",
                    "bookStatus", "cover");
        } else if (p[0].equals("book") && p.length == 3 && Files.isDirectory(book)) {
            if (p[2].equals("chapters")) {
                List<String> chapters = new ArrayList<>();
                for (Path chapter : chapters(book)) {
                    String n = chapter.getFileName().toString().replace(".txt", "");
                    chapters.add(Files.readAllLines(chapter).get(0) + "|" + p[1] + "/" + n);
                }
                return json(chapters, "name", "link");
            } else if (p[2].equals("comments")) {
                Path comments = book.resolve("comments.txt");
                return json(Files.exists(comments) ? Files.readAllLines(comments) : List.of(),
                        "user", "time", "content");
            }
        } else if (p[0].equals("chapter") && p.length == 3
                && Files.exists(book.resolve(p[2] + ".txt"))) {
            List<String> lines = Files.readAllLines(book.resolve(p[2] + ".txt"));
            return String.join("\n", lines.subList(1, lines.size()))
                    .getBytes(StandardCharsets.UTF_8);
        } else if ((p[0].equals("images") || p[0].equals("fonts")) && p.length == 2) {
            Path file = DATA.resolve(p[0].equals("images") ? "covers" : "fonts").resolve(p[1]);
            return Files.exists(file) ? Files.readAllBytes(file) : null;
        }
        return null;
    }

    static List<Path> chapters(Path book) throws IOException {
        try (Stream<Path> files = Files.list(book)) {
            return files.filter(f -> f.getFileName().toString().matches("\\d+\\.txt"))
                    .sorted(Comparator.comparingInt(f ->
                            Integer.parseInt(f.getFileName().toString().replace(".txt", ""))))
                    .collect(Collectors.toList());
        }
    }

    /**
     * A JSON array of objects, one a line, the line's |-separated values under the keys.
     */
    static byte[] json(List<String> lines, String... keys) {
        List<String> objects = new ArrayList<>();
        for (String line : lines) {
            String[] values = line.split("\\|", keys.length);
            List<String> fields = new ArrayList<>();
            for (int i = 0; i < keys.length; i++) {
                fields.add("\"" + keys[i] + "\":\"" + values[i].replace("\\", "\\\\")
                        .replace("\"", "\\\"") + "\"");
            }
            objects.add("{" + String.join(",", fields) + "}");
        }
        return ("[" + String.join(",", objects) + "]").getBytes(StandardCharsets.UTF_8);
    }
}

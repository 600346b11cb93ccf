/*
 * Stand-in for the image CDN that the app's imageCDNURL names (config.xml): under /images/ it
 * serves GET <name>-<density>.png, the path ImageCdn.resolveImagePath makes, from the PNG
 * <name>.png in a folder of small plain placeholders (stubs/server/images, or the
 * "backend.images" system property). A real CDN keeps one file for each density; this one
 * answers every density with the same file. The folder's files can be named by a URL image too.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ImageFiles {
    static final String PATH = "/images/";
    private static final Pattern NAME = Pattern.compile("([A-Za-z0-9_.]+)-(mdpi|hdpi|xhdpi|xxhdpi|xxxhdpi)\\.png");

    private final Path folder;

    ImageFiles(Path folder) {
        this.folder = folder;
    }

    void handle(HttpExchange exchange) throws IOException {
        Matcher name = NAME.matcher(exchange.getRequestURI().getPath().substring(PATH.length()));
        Path file = name.matches() ? folder.resolve(name.group(1) + ".png") : null;
        boolean found = file != null && Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : new byte[0];
        if (found) {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        }
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * STAND-IN for the headset cloud that CloudClient calls, serving a folder on loopback:
 * <ul>
 * <li>/ws/checkreg.php: the registration check, a licence server, so it always refuses (found 0)</li>
 * <li>/downloads/ihs/latestihssw.php?hw=..: the newest firmware image that the folder holds for
 * that hardware id, as DIR/HW/BUILDNUMBER.bin, or an answer without software when it has none</li>
 * <li>/firmware/HW/BUILDNUMBER.bin: that image's bytes</li>
 * <li>/ws/logdata.php: a log upload, appended to DIR/uploaded-logs.txt and answered 200</li>
 * </ul>
 * Run it with {@code java stubs/cloud/standin/cloud/CloudServer.java DIR PORT} and point the SDK at
 * it with -Dihs.cloud.url=http://127.0.0.1:PORT; tests call {@link #start}.
 */
public class CloudServer
{
    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("cloud stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts serving dir on 127.0.0.1 (port 0: any free one). */
    public static HttpServer start(final File dir, int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ws/checkreg.php", exchange -> reply(exchange, 200, "{\"found\":0,\"status\":0}".getBytes()));
        server.createContext("/downloads/ihs/latestihssw.php", exchange -> {
            String hw = parameter(exchange.getRequestURI().getRawQuery(), "hw");
            reply(exchange, 200, latest(dir, hw, exchange.getLocalAddress().getPort()).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/firmware/", exchange -> {
            File image = new File(dir, exchange.getRequestURI().getPath().substring("/firmware/".length()));
            if (image.isFile() && image.getCanonicalPath().startsWith(dir.getCanonicalPath())) reply(exchange, 200, Files.readAllBytes(image.toPath()));
            else reply(exchange, 404, new byte[0]);
        });
        server.createContext("/ws/logdata.php", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            try (FileOutputStream out = new FileOutputStream(new File(dir, "uploaded-logs.txt"), true))
            {
                out.write(body);
            }
            reply(exchange, 200, new byte[0]);
        });
        server.start();
        return server;
    }

    private static String latest(File dir, String hw, int port)
    {
        File newest = null;
        int build = -1;
        File[] images = hw == null ? null : new File(dir, hw).listFiles();
        for (File image : images == null ? new File[0] : images)
        {
            String name = image.getName();
            if (!name.matches("\\d+\\.bin")) continue;
            int number = Integer.parseInt(name.substring(0, name.length() - 4));
            if (number > build)
            {
                build = number;
                newest = image;
            }
        }
        if (newest == null) return "{\"hw\":\"" + hw + "\",\"hw_matched\":false}";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ssz");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "{\"hw\":\"" + hw + "\",\"hw_matched\":true,\"software\":{\"buildnumber\":" + build
                + ",\"prerelease\":false,\"url\":\"http://127.0.0.1:" + port + "/firmware/" + hw + "/" + newest.getName()
                + "\",\"filesize\":" + newest.length() + ",\"filedate\":\"" + format.format(new Date(newest.lastModified())) + "\"}}";
    }

    private static String parameter(String query, String name)
    {
        for (String pair : query == null ? new String[0] : query.split("&"))
        {
            if (pair.startsWith(name + "=")) return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}

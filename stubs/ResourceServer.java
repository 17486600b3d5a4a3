// Stand-in for the resource server: serves an app_id's zip, with Range
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.Files;

public class ResourceServer
{
    public static HttpServer start(int port, File folder) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange ->
        {
            String appId = String.valueOf(exchange.getRequestURI().getQuery()).replaceAll("^(.*&)?app_id=(\\d+).*|.*", "$2");
            File zip = new File(folder, appId.isEmpty() ? exchange.getRequestURI().getPath() : appId + ".zip");
            String range = appId.isEmpty() ? exchange.getRequestHeaders().getFirst("Range") : null;
            String path = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + zip.getName();
            byte[] body = !appId.isEmpty() ? (zip.isFile() ? "{\"data\":{\"path\":\"" + path + "\",\"size\":" + zip.length() + "}}"
                    : "{\"msg\":\"没有找到该游戏的资源\"}").getBytes("UTF-8") : Files.readAllBytes(zip.toPath());
            // Only a start offset is read, by dropping every non-digit: "bytes=8-" gives 8, but
            // "bytes=8-20" would give 820, unlike HTTP, which would serve bytes 8 to 20.
            int from = range == null ? 0 : Math.min(Integer.parseInt(range.replaceAll("\\D", "")), body.length);
            exchange.sendResponseHeaders(range == null ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_PARTIAL, from == body.length ? -1 : body.length - from);
            exchange.getResponseBody().write(body, from, body.length - from);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, new File(args.length > 1 ? args[1] : "stubs"));
    }
}

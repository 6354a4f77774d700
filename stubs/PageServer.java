// Stand-in for the app's own page server (not part of the MIDlet). Serves the files of a folder on
// 127.0.0.1: a page's text form (*.page) is turned into the binary page format as it is served
// (numbers -> short, #RRGGBB -> int, "text" -> UTF, { ... } -> a short length and what is inside,
// ; starts a comment), other files go out as they are, and a missing file gives 404.
// Run: java stubs/PageServer.java PORT [FOLDER]
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PageServer {

   private final String text;
   private int position;

   private PageServer(String text)
   {
      this.text = text;
   }

   public static void main(String[] args) throws IOException
   {
      final File folder = new File(args.length > 1 ? args[1] : "stubs/pages");
      final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
      server.createContext("/", exchange -> {
         final File file = new File(folder, exchange.getRequestURI().getPath());
         byte[] body = "Not found".getBytes(StandardCharsets.UTF_8);
         int code = 404;
         try
         {
            if (file.isFile())
            {
               body = Files.readAllBytes(file.toPath());
               if (file.getName().endsWith(".page"))
                  body = new PageServer(new String(body, StandardCharsets.UTF_8)).compile();
               code = 200;
            }
         }
         catch (RuntimeException e)
         {
            body = ("Bad page: " + e).getBytes(StandardCharsets.UTF_8);
            code = 500;
         }
         exchange.sendResponseHeaders(code, body.length);
         try (OutputStream out = exchange.getResponseBody())
         {
            out.write(body);
         }
      });
      server.start();
      System.out.println("Page server on 127.0.0.1:" + args[0] + " serving " + folder);
   }

   private byte[] compile() throws IOException
   {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      final DataOutputStream out = new DataOutputStream(bytes);
      while (position < text.length())
      {
         final char c = text.charAt(position);
         if (Character.isWhitespace(c))
            ++position;
         else if (c == ';')
            position = text.indexOf('\n', position) < 0 ? text.length() : text.indexOf('\n', position);
         else if (c == '}')
         {
            ++position;
            break;
         }
         else if (c == '{')
         {
            ++position;
            final byte[] inside = compile();
            out.writeShort(inside.length);
            out.write(inside);
         }
         else if (c == '"')
         {
            final int end = text.indexOf('"', position + 1);
            out.writeUTF(text.substring(position + 1, end));
            position = end + 1;
         }
         else
         {
            int end = position;
            while (end < text.length() && !Character.isWhitespace(text.charAt(end)) && "{};\"".indexOf(text.charAt(end)) < 0)
               ++end;
            final String token = text.substring(position, end);
            if (token.startsWith("#"))
               out.writeInt(Integer.parseInt(token.substring(1), 16));
            else
               out.writeShort(Integer.parseInt(token));
            position = end;
         }
      }
      return bytes.toByteArray();
   }
}

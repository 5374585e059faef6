/*
 * Stand-in for the secret store server, which can't be had here. It keeps secrets in memory, keyed
 * by request path: PUT stores the body, GET gives it back as JSON, DELETE removes it, and every
 * request must carry "Authorization: Bearer <token>".
 *
 * Started as: java stubs/SecretStoreStub.java <port> <token> [<keystore.p12> <keystore password>]
 * With a PKCS12 keystore it serves HTTPS, without one plain HTTP; it listens on localhost only.
 * Port 0 picks a free port; the port taken is printed.
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class SecretStoreStub
{
    private final Map<String, byte[]> _secrets = new ConcurrentHashMap<>();
    private final String _authorization;

    private SecretStoreStub(String argToken)
    {
        _authorization = "Bearer " + argToken;
    }

    public static void main(String[] argArgs) throws IOException, GeneralSecurityException
    {
        HttpServer server = start(Integer.parseInt(argArgs[0]), argArgs[1],
                argArgs.length > 3 ? argArgs[2] : null, argArgs.length > 3 ? argArgs[3].toCharArray() : null);
        System.out.println("Secret store stub listening on port " + server.getAddress().getPort());
    }

    /**
     * Starts the stub; a null keystore serves plain HTTP. Stop it with <tt>HttpServer.stop</tt>.
     */
    public static HttpServer start(int argPort, String argToken, String argKeyStore, char[] argPassword)
        throws IOException, GeneralSecurityException
    {
        InetSocketAddress address = new InetSocketAddress("localhost", argPort);
        HttpServer server;
        if (argKeyStore == null)
        {
            server = HttpServer.create(address, 0);
        }
        else
        {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(argKeyStore))
            {
                keyStore.load(in, argPassword);
            }
            KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyFactory.init(keyStore, argPassword);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyFactory.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = httpsServer;
        }
        server.createContext("/", new SecretStoreStub(argToken)::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange argExchange) throws IOException
    {
        try
        {
            String path = argExchange.getRequestURI().getPath();
            String method = argExchange.getRequestMethod();
            byte[] stored = _secrets.get(path);
            if (!_authorization.equals(argExchange.getRequestHeaders().getFirst("Authorization")))
            {
                sendText(argExchange, 401, "Unauthorized");
            }
            else if ("PUT".equals(method))
            {
                _secrets.put(path, argExchange.getRequestBody().readAllBytes());
                argExchange.sendResponseHeaders(200, -1);
            }
            else if ("GET".equals(method) && stored != null)
            {
                argExchange.getResponseHeaders().set("Content-Type", "application/json");
                argExchange.sendResponseHeaders(200, stored.length);
                argExchange.getResponseBody().write(stored);
            }
            else if ("DELETE".equals(method) && _secrets.remove(path) != null)
            {
                argExchange.sendResponseHeaders(204, -1);
            }
            else
            {
                sendText(argExchange, 404, "No secret at " + path);
            }
        }
        finally
        {
            argExchange.close();
        }
    }

    private static void sendText(HttpExchange argExchange, int argStatus, String argText) throws IOException
    {
        byte[] body = argText.getBytes(StandardCharsets.UTF_8);
        argExchange.getResponseHeaders().set("Content-Type", "text/plain");
        argExchange.sendResponseHeaders(argStatus, body.length);
        argExchange.getResponseBody().write(body);
    }
}

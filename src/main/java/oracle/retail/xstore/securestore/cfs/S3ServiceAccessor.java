/*
 * Sends authenticated HTTPS requests to a secret store service to read, write and delete secrets
 * under a path. The constructor reads its settings from environment variables once. Each public
 * call builds a URI and hands it to performAction with a request adapter and a response adapter.
 * performAction fetches a fresh sat from the current SatLoader and opens a new client over a TLS
 * context that is built once and shared. It sends the sat as a bearer token and closes the
 * response and client afterwards.
 */
package oracle.retail.xstore.securestore.cfs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.SyncInvoker;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import oracle.retail.xstore.securestore.util.CloseableMap;
import oracle.retail.xstore.securestore.util.SecretMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3ServiceAccessor
{
   private static final String DEFAULT_SAT_SECRET_FILE_LOC = "/etc/sat-secret/sat";
   private static final String DEFAULT_S3_BASE_URI = "https://secretstore.example:8080/store/v4/secret/";

   private static final String ENV_PROPERTY_CFS_NAMESPACE = "POD_NAMESPACE";
   private static final String ENV_PROPERTY_S3_TRUST_DOMAIN = "S3_TRUST_DOMAIN";
   private static final String ENV_PROPERTY_S3_SAT_PATH = "S3_SAT_PATH";
   private static final String ENV_PROPERTY_S3_BASE_URI = "S3_BASE_URI";

   private static final String SYS_PROP_NOT_DEFINED_SUFFIX = " was not defined.  Cannot communicate with S3 service!";
   private static final String NAMESPACE_NOT_DEFINED_ERROR = ENV_PROPERTY_CFS_NAMESPACE + SYS_PROP_NOT_DEFINED_SUFFIX;
   private static final String TRUST_DOMAIN_NOT_DEFINED_ERROR = ENV_PROPERTY_S3_TRUST_DOMAIN + SYS_PROP_NOT_DEFINED_SUFFIX;
   private static final String BASE_URI_NOT_DEFINED_DEFAULTING_MSG = ENV_PROPERTY_S3_BASE_URI + " was not defined.  Defaulting to ";
   private static final String SAT_NOT_DEFINED_DEFAULTING_MSG = ENV_PROPERTY_S3_SAT_PATH + " was not defined.  Defaulting to ";

   private static final Logger LOG = LogManager.getLogger(S3ServiceAccessor.class);

   private final String _s3BaseUri;
   private final String _s3TrustDomain;
   private final Path _satFilePath;
   private final String _cfsNamespace;

   /**
    * Built lazily by buildSSLContext on the first request and then reused by every client;
    * volatile so a context set by one thread is visible to others.
    */
   private volatile SSLContext _sslContext;
   /**
    * Asked for the token on every request, so a loader set with setSatLoader applies to all later
    * calls.
    */
   private SatLoader _satLoader;

   public S3ServiceAccessor()
   {
      // A missing base URI or sat path falls back to a built-in default, while a missing trust
      // domain or namespace is only logged and kept as null.
      String baseUri = System.getenv(ENV_PROPERTY_S3_BASE_URI);
      if (baseUri == null)
      {
         baseUri = DEFAULT_S3_BASE_URI;
         LOG.info(BASE_URI_NOT_DEFINED_DEFAULTING_MSG + baseUri);
      }

      _s3BaseUri = baseUri;

      String satFilePathStr = System.getenv(ENV_PROPERTY_S3_SAT_PATH);
      if (satFilePathStr == null)
      {
         satFilePathStr = DEFAULT_SAT_SECRET_FILE_LOC;
         LOG.info(SAT_NOT_DEFINED_DEFAULTING_MSG + satFilePathStr);
      }

      _satFilePath = Paths.get(satFilePathStr);

      String trustDomain = System.getenv(ENV_PROPERTY_S3_TRUST_DOMAIN);
      if (trustDomain == null)
      {
         LOG.error(TRUST_DOMAIN_NOT_DEFINED_ERROR);
      }

      _s3TrustDomain = trustDomain;

      String namespace = System.getenv(ENV_PROPERTY_CFS_NAMESPACE);
      if (namespace == null)
      {
         LOG.info(NAMESPACE_NOT_DEFINED_ERROR);
      }

      _cfsNamespace = namespace;

      // The default loader rereads the sat file on every request, so a token rewritten on disk is
      // picked up without a restart.
      _satLoader = new LoadEveryAccessSatLoader(_satFilePath);
   }

   public int deleteSecret(String argPath) throws IOException
   {
      URI uri = getUriWithPath(argPath, _cfsNamespace);
      // Non-2xx replies throw in performAction, so any status returned here is in the 200 range.
      return performAction(uri, SyncInvoker::delete, Response::getStatus);
   }

   public SatLoader getSatLoader()
   {
      return _satLoader;
   }

   public CloseableMap<String, char[]> getSecret(String argPath) throws IOException
   {
      URI uri = getUriWithPath(argPath, _cfsNamespace);
      // The body is read into a SecretMap before the response is closed; the caller should close
      // the map to blank its char arrays.
      return performAction(uri, SyncInvoker::get, e -> e.readEntity(SecretMap.class));
   }

   public void setSatLoader(SatLoader argSatLoader)
   {
      _satLoader = argSatLoader;
   }

   public int setSecret(String argPath, Map<String, char[]> argValues) throws IOException
   {
      URI uri = getUriWithPath(argPath, _cfsNamespace);
      Entity<Map<String, char[]>> entity = Entity.json(argValues);
      // The values go out as the JSON body of a PUT, and as with deleteSecret only a 2xx status
      // can be returned.
      return performAction(uri, (request) -> request.put(entity), Response::getStatus);
   }

   private Client buildClient()
   {
      SSLContext tlsContext = buildSSLContext();
      if (tlsContext != null)
      {
         return ClientBuilder.newBuilder().sslContext(tlsContext).build();
      }

      return ClientBuilder.newClient();
   }

   private SSLContext buildSSLContext()
   {
      // The trust store starts empty, so the built context trusts only certificates supplied
      // through the environment.
      if (_sslContext == null)
      {
         try
         {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            final String certPrefix = "S3_TRUSTED_CERT_";

            // trusted certificates are supplied as PEM text in environment variables carrying the prefix
            for (Map.Entry<String, String> entry : System.getenv().entrySet())
            {
               if (entry.getKey().startsWith(certPrefix))
               {
                  String certName = entry.getKey().substring(certPrefix.length());
                  LOG.info("Loading S3 trust certificate " + certName);

                  // One variable may hold several PEM certificates, each stored under the name
                  // plus a counter: S3_TRUSTED_CERT_ROOT holding two certificates yields aliases
                  // ROOT0 and ROOT1.
                  Collection<? extends Certificate> certs = factory.generateCertificates(
                     new ByteArrayInputStream(entry.getValue().getBytes(StandardCharsets.US_ASCII)));

                  int index = 0;
                  for (Certificate cert : certs)
                  {
                     trustStore.setCertificateEntry(certName + index++, cert);
                  }
               }
            }

            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustFactory.init(trustStore);
            // A TLSv1.2 context is built with the custom trust managers and the default key
            // managers and random source.
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustFactory.getTrustManagers(), null);
            _sslContext = sslContext;
         }
         catch (GeneralSecurityException | IOException ex)
         {
            // Any failure while loading certificates or building the context falls back to the JVM
            // default context, which is then cached like a built one.
            LOG.log(Level.WARN, "Could not build SSLContext, falling back to default.", ex);
            try
            {
               _sslContext = SSLContext.getDefault();
            }
            catch (NoSuchAlgorithmException e)
            {
               throw new RuntimeException("Failed to build default SSLContext", e);
            }
         }
      }

      return _sslContext;
   }

   /**
    * Joins the parts with single slashes, adding one only where a part lacks it. Base B, trust
    * domain td, namespace ns and path p give B/td/ns/p, and a null namespace gives B/td/p. argPath
    * is appended exactly as given.
    */
   private URI getUriWithPath(String argPath, String argNamespace) throws IOException
   {
      String uri = withEndSlash(_s3BaseUri) + withEndSlash(_s3TrustDomain);

      if (argNamespace != null)
      {
         uri += withEndSlash(argNamespace);
      }

      uri += argPath;

      try
      {
         return new URI(uri);
      }
      catch (URISyntaxException e)
      {
         throw new IOException("Unable to build URI from " + uri);
      }
   }

   private String loadSat() throws IOException
   {
      return _satLoader.getSat();
   }

   private <T> T performAction(URI argUri,
      Function<Invocation.Builder, Response> requestAdapter,
      Function<Response, T> argResponseAdapter) throws IOException
   {
      // The token is fetched before the client is built, so a failing loader throws before any
      // connection is opened.
      String currentSat = loadSat();
      Client client = buildClient();
      WebTarget target = client.target(argUri);
      Response response = null;
      try
      {
         response = requestAdapter.apply(target.request().header("Authorization", "Bearer " + currentSat));
         int status = response.getStatus();
         // A status outside 200 to 299 throws a WebApplicationException carrying the status and
         // the body text; it is unchecked, so it is not covered by the declared IOException.
         if (status < 200 || status >= 300)
         {
            String responseText = "Received a " + status + " status code when calling " + argUri + " due to: " + response.readEntity(String.class);
            throw new WebApplicationException(responseText, status);
         }
         return argResponseAdapter.apply(response);
      }
      finally
      {
         // The response and the client are closed on both success and failure; the adapter must
         // read everything it needs before returning.
         if (response != null)
         {
            response.close();
         }
         client.close();
      }
   }

   /**
    * Null passes through unchanged; otherwise a slash is added only when missing, so "a" and "a/"
    * both give "a/".
    */
   private String withEndSlash(String argUrlPart)
   {
      if (argUrlPart == null)
      {
         return null;
      }

      if (argUrlPart.endsWith("/"))
      {
         return argUrlPart;
      }

      return argUrlPart + "/";
   }

}

package flipstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the outside hosts that the app names (Twitter, Facebook, Google sign-in and YouTube, bit.ly, the
 * usage-log host): one HTTP and one HTTPS server on this machine that dispatch by the Host header to the stand-ins.
 * A run maps those host names to 127.0.0.1 with stubs/hosts and trusts stubs/stub-truststore.p12.
 */
public class OutsideServices
{
	/** A stand-in for one or more hosts. */
	public interface Host
	{
		/** Answers the request; false when the path is not one of the host's. */
		boolean handle(Req req) throws IOException;
	}

	public static final String KEYSTORE = System.getProperty("flipstub.keystore", "stubs/stub-keystore.p12");
	public static final String KEYSTORE_PASSWORD = "flipstub";

	public final TwitterStub twitter_ = new TwitterStub();
	public final FacebookStub facebook_ = new FacebookStub();
	public final YouTubeStub youtube_ = new YouTubeStub();
	public final BitlyStub bitly_ = new BitlyStub();
	public final UsageLogStub usage_ = new UsageLogStub();

	private final Map<String, Host> hosts_ = new LinkedHashMap<String, Host>();
	private HttpServer http_;
	private HttpsServer https_;
	private ExecutorService executor_;

	private OutsideServices()
	{
		hosts_.put("api.twitter.com", twitter_);
		for (String host : new String[] { "api.facebook.com", "api-video.facebook.com", "graph.facebook.com", "www.facebook.com", "m.facebook.com" })
			hosts_.put(host, facebook_);
		for (String host : new String[] { "www.google.com", "gdata.youtube.com", "uploads.gdata.youtube.com" })
			hosts_.put(host, youtube_);
		hosts_.put("api.bit.ly", bitly_);
		hosts_.put("bit.ly", bitly_);
		hosts_.put("logs.example", usage_);
		hosts_.put("logs.vendor.example", usage_);
	}

	/** Starts the stand-ins on httpPort and httpsPort (0 picks a free port). */
	public static OutsideServices start(int httpPort, int httpsPort) throws Exception
	{
		OutsideServices services = new OutsideServices();
		services.executor_ = Executors.newCachedThreadPool();
		services.http_ = HttpServer.create(new InetSocketAddress(httpPort), 50);
		services.https_ = HttpsServer.create(new InetSocketAddress(httpsPort), 50);
		services.https_.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer server : new HttpServer[] { services.http_, services.https_ })
		{
			server.createContext("/", services::dispatch);
			server.setExecutor(services.executor_);
			server.start();
		}
		return services;
	}

	public void stop()
	{
		http_.stop(0);
		https_.stop(0);
		executor_.shutdownNow();
	}

	public int httpPort()
	{
		return http_.getAddress().getPort();
	}

	public int httpsPort()
	{
		return https_.getAddress().getPort();
	}

	private void dispatch(HttpExchange ex) throws IOException
	{
		try
		{
			Req req = new Req(ex);
			Host host = hosts_.get(req.host_);
			if (host == null || !host.handle(req))
				req.send(404, "text/plain", "Not found: " + req.host_ + req.path_);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
			ex.close();
		}
	}

	private static SSLContext sslContext() throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE))
		{
			keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}
}

package uploadserver;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the upload (print release) server that the print service sends jobs to: HTTPS with a
 * self-signed certificate for its address (key store server.p12 in its folder) made by keytool when it
 * starts, Basic authentication with the user and password it is started with (401 otherwise); it saves
 * each posted body as upload-N.bin in its folder and answers 200.
 * Start: java -cp target/classes uploadserver.UploadServer ADDRESS PORT USER PASSWORD FOLDER
 */
public class UploadServer {
	private final HttpsServer server;
	private final AtomicInteger count = new AtomicInteger();

	public UploadServer(String address, int port, final String user, final String password, final File folder) throws Exception {
		folder.mkdirs();
		File keyStoreFile = new File(folder, "server.p12");
		keyStoreFile.delete();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		// The certificate names the address the server is reached by, as an IP address or a host name.
		String san = (address.matches("[0-9.]+") || address.contains(":") ? "ip:" : "dns:") + address;
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "server",
				"-dname", "CN=" + address, "-ext", "SAN=" + san, "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
				"-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(address, port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", (HttpExchange exchange) -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			Files.write(new File(folder, "upload-" + count.incrementAndGet() + ".bin").toPath(), body);
			byte[] answer = "OK".getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		}).setAuthenticator(new BasicAuthenticator("upload") {
			@Override
			public boolean checkCredentials(String name, String pass) {
				return user.equals(name) && password.equals(pass);
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		new UploadServer(args[0], Integer.parseInt(args[1]), args[2], args[3], new File(args[4]));
		System.out.println("Upload server on https://" + args[0] + ":" + args[1]);
	}
}

/*
 * Binds a raw socket and an HTTP server on one address. A daemon thread takes one connection at a
 * time and streams it into job-N.prn.part. Only after the sender closes does it rename the file to
 * job-N.prn and raise the count that GetDeviceStatus reports, so a job appears under its final
 * name only once complete. A SOAPAction it does not know gets a 400 with no body, and a login's
 * digest is compared as lowercase hex, ignoring case.
 */
package mfpdevice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for a multifunction printer (a device, not rebuilt here). It takes raw print data on TCP
 * (9100) and saves each job as a file in a folder (job-N.prn, once whole), and answers SOAP requests over HTTP (80), chosen
 * by the SOAPAction header: GetDeviceInfo, GetDeviceStatus, Login (only the user and the MD5 of the
 * password it was started with) and Scan (a small plain grey JPEG).
 * Start: java -cp target/classes mfpdevice.MfpDevice ADDRESS JOB_FOLDER USER PASSWORD [RAW_PORT HTTP_PORT]
 */
public class MfpDevice {
	private final ServerSocket raw;
	private final HttpServer http;
	private final File folder;
	private final String user;
	private final String password;
	private int jobs = 0;

	public MfpDevice(String address, File folder, String user, String password, int rawPort, int httpPort) throws IOException {
		this.folder = folder;
		this.user = user;
		this.password = password;
		folder.mkdirs();
		raw = new ServerSocket(rawPort, 5, InetAddress.getByName(address));
		http = HttpServer.create(new InetSocketAddress(address, httpPort), 5);
		http.createContext("/", this::answer);
		http.start();
		Thread printer = new Thread(this::receiveJobs);
		printer.setDaemon(true);
		printer.start();
	}

	public int rawPort() {
		return raw.getLocalPort();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public void stop() throws IOException {
		http.stop(0);
		raw.close();
	}

	private void receiveJobs() {
		while (!raw.isClosed()) {
			try (Socket socket = raw.accept(); InputStream in = socket.getInputStream()) {
				File job = new File(folder, "job-" + (jobs + 1) + ".prn");
				File part = new File(folder, job.getName() + ".part");
				try (OutputStream out = new FileOutputStream(part)) {
					in.transferTo(out);
				}
				part.renameTo(job);
				synchronized (this) {
					jobs++;
				}
			} catch (IOException e) {
				// closed, or the sender broke off: wait for the next job
			}
		}
	}

	private void answer(HttpExchange exchange) throws IOException {
		String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction"));
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String body;
		if (action.equals("GetDeviceInfo")) {
			body = "<DeviceName>MFP stand-in</DeviceName><ProductName>Stand-in MFP C1</ProductName>"
					+ "<Color>true</Color><UserAuthMode>1</UserAuthMode>";
		} else if (action.equals("GetDeviceStatus")) {
			synchronized (this) {
				body = "<State>idle</State><PrintedJobs>" + jobs + "</PrintedJobs>";
			}
		} else if (action.equals("Login")) {
			boolean ok = user.equals(value(request, "UserName")) && md5(password).equalsIgnoreCase(value(request, "PasswordDigest"));
			body = "<Result>" + (ok ? "OK" : "Denied") + "</Result>";
		} else if (action.equals("Scan")) {
			BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 32; y++) {
				for (int x = 0; x < 32; x++) {
					image.setRGB(x, y, 0xC0C0C0);
				}
			}
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", jpeg);
			body = "<Image>" + Base64.getEncoder().encodeToString(jpeg.toByteArray()) + "</Image>";
		} else {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		byte[] envelope = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><Envelope><Body><" + action + "Response>" + body
				+ "</" + action + "Response></Body></Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, envelope.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(envelope);
		}
	}

	private static String value(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		int rawPort = args.length > 5 ? Integer.parseInt(args[4]) : 9100;
		int httpPort = args.length > 5 ? Integer.parseInt(args[5]) : 80;
		MfpDevice device = new MfpDevice(args[0], new File(args[1]), args[2], args[3], rawPort, httpPort);
		System.out.println("MFP stand-in on " + args[0] + ": print " + device.rawPort() + ", SOAP " + device.httpPort());
	}
}

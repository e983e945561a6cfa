package nativecore;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Stand-in for the FileConverter part of the app's native MFP engine (libMfpLibrary): decodes and
 * encodes images with javax.imageio, and wraps a JPEG in a one-page PDF of its own size. Each
 * answer is JSON with errorCode and the output's path.
 */
public class FileConverterCore {

	public static String jpeg2Pdf(String inputJpegPath) {
		try {
			File input = new File(inputJpegPath);
			byte[] jpeg = Files.readAllBytes(input.toPath());
			BufferedImage image = ImageIO.read(input);
			int w = image.getWidth(), h = image.getHeight();
			String[] objects = {
					"<< /Type /Catalog /Pages 2 0 R >>",
					"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
					"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 4 0 R >> >> /Contents 5 0 R >>",
					"<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
							+ " /ColorSpace " + (image.getColorModel().getNumComponents() == 1 ? "/DeviceGray" : "/DeviceRGB") + " /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.length + " >>\nstream\n",
					null};
			String content = "q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q";
			objects[4] = "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream";
			ByteArrayOutputStream pdf = new ByteArrayOutputStream();
			StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
			write(pdf, "%PDF-1.4\n");
			for (int i = 0; i < objects.length; i++) {
				xref.append(String.format("%010d 00000 n \n", pdf.size()));
				write(pdf, (i + 1) + " 0 obj\n" + objects[i]);
				if (i == 3) {
					pdf.write(jpeg);
					write(pdf, "\nendstream");
				}
				write(pdf, "\nendobj\n");
			}
			int start = pdf.size();
			write(pdf, xref + "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
			File output = new File(input.getParentFile(), base(input) + ".pdf");
			Files.write(output.toPath(), pdf.toByteArray());
			return answer(0, output);
		} catch (Exception e) {
			return answer(-9, null);
		}
	}

	private static void write(ByteArrayOutputStream out, String text) {
		out.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	public static String convertPng2Jpeg(String inputPngPath) {
		return convert2Jpeg(inputPngPath, new File(inputPngPath).getParent());
	}

	public static String convertGif2Jpeg(String inputGifPath) {
		return convert2Jpeg(inputGifPath, new File(inputGifPath).getParent());
	}

	public static String convertBmp2Jpeg(String inputBmpPath) {
		return convert2Jpeg(inputBmpPath, new File(inputBmpPath).getParent());
	}

	/** Any image ImageIO reads, as a JPEG of the same base name in the output folder. */
	public static String convert2Jpeg(String inputFilePath, String outputDirPath) {
		try {
			File input = new File(inputFilePath);
			BufferedImage image = ImageIO.read(input);
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.drawImage(image, 0, 0, Color.WHITE, null);
			g.dispose();
			File output = new File(outputDirPath, base(input) + ".jpg");
			if (!ImageIO.write(rgb, "jpg", output)) {
				throw new IOException("no JPEG writer");
			}
			return answer(0, output);
		} catch (Exception e) {
			return answer(-9, null);
		}
	}

	private static String base(File file) {
		String name = file.getName();
		return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
	}

	private static String answer(int errorCode, File output) {
		return "{\"errorCode\":" + errorCode + ",\"path\":\"" + (output == null ? "" : output.getAbsolutePath().replace("\\", "\\\\").replace("\"", "\\\"")) + "\"}";
	}
}

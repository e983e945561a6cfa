/*
 * Checks the FileConverter plugin's image actions through the bridge on small pictures made in a
 * temporary folder. It covers JPEG to PDF, PNG, GIF and BMP to a JPEG beside the source, and
 * convert2Jpg into a chosen folder. Every call must answer errorCode 0, and each output is checked
 * by its name, its size or its PDF markers.
 */
package com.dalvolor.mfp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvolor.mobileprint.Bridge;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileConverterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File image(String name, String format) throws Exception {
		// The picture is 40 by 30 with one red pixel; later width and height checks expect these
		// numbers.
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		image.setRGB(5, 5, 0xFF0000);
		File file = new File(folder.getRoot(), name);
		ImageIO.write(image, format, file);
		return file;
	}

	private static JSONObject call(Bridge bridge, String action, String... args) throws Exception {
		// Fails at once on any nonzero errorCode, so callers read only the answer's other fields.
		JSONObject answer = new JSONObject(bridge.call("FileConverter", action, new JSONArray(args).toString()).text());
		assertEquals(0, answer.getInt("errorCode"));
		return answer;
	}

	@Test
	public void jpegBecomesAPdfBesideIt() throws Exception {
		File jpeg = image("photo.jpg", "jpg");
		File pdf = new File(call(new Bridge(), "jpeg2Pdf", jpeg.getPath()).getString("path"));
		assertEquals(new File(folder.getRoot(), "photo.pdf"), pdf);
		// ISO-8859-1 maps each byte to one char, so binary PDF content survives the string checks.
		String text = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
		// Checks the PDF header, a JPEG stream filter and a trailer that ends in a newline.
		assertTrue(text.startsWith("%PDF-1.4") && text.contains("/DCTDecode") && text.endsWith("%%EOF\n"));
	}

	@Test
	public void pngGifAndBmpBecomeJpegsBesideThem() throws Exception {
		Bridge bridge = new Bridge();
		String[][] cases = {{"png2Jpg", "png"}, {"gif2Jpg", "gif"}, {"bmp2Jpg", "bmp"}};
		for (String[] c : cases) {
			// The names differ per format, so the three outputs do not overwrite each other.
			File input = image("picture-" + c[1] + "." + c[1], c[1]);
			File jpeg = new File(call(bridge, c[0], input.getPath()).getString("path"));
			assertEquals(new File(folder.getRoot(), "picture-" + c[1] + ".jpg"), jpeg);
			assertEquals(40, ImageIO.read(jpeg).getWidth());
		}
	}

	@Test
	public void anyImageBecomesAJpegInTheFolderLeavingAPngSourceAsItWas() throws Exception {
		Bridge bridge = new Bridge();
		File out = folder.newFolder("out");
		File gif = image("scan.gif", "gif");
		JSONObject answer = call(bridge, "convert2Jpg", gif.getPath(), out.getPath());
		// convert2Jpg answers the output path under "url", not "path", inside the folder given as
		// the second argument.
		assertEquals(new File(out, "scan.jpg").getPath(), answer.getString("url"));
		assertEquals(30, ImageIO.read(new File(out, "scan.jpg")).getHeight());

		File png = image("shot.png", "png");
		byte[] source = Files.readAllBytes(png.toPath());
		answer = call(bridge, "convert2Jpg", png.getPath(), out.getPath());
		// For the PNG only the folder is fixed, not the file name.
		assertEquals(out.getPath(), new File(answer.getString("url")).getParent());
		assertEquals(40, ImageIO.read(new File(answer.getString("url"))).getWidth());
		// The source PNG is byte for byte unchanged after conversion.
		assertArrayEquals(source, Files.readAllBytes(png.toPath()));
	}
}

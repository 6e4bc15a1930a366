/*
 * Tests the /file/upload and /file/download endpoints of the running module with hand-built
 * requests. Before each test the system property "file.upload.dir" points at an "upload" folder
 * inside a fresh temporary folder, and after each test it is cleared. The tests check what an
 * upload answers and writes to disk, that a download answers the file and removes files older than
 * a day, and which status codes refuse paths or a missing upload folder.
 */
package bxm.web.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileEndpointTest extends WebAppTestSupport {

	/**
	 * Must match the boundary in the Content-Type header that upload sends: each part starts with
	 * "--" and this value, and the body ends with it and a closing "--".
	 */
	private static final String BOUNDARY = "----test-boundary";

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	private File uploadDir;

	@Before
	public void setUploadDir() {
		uploadDir = new File(temporaryFolder.getRoot(), "upload");
		// The server starts only once per class, so the tests rely on the endpoint reading this
		// property on each request; refusals clears it partway through and expects a 500.
		System.setProperty("file.upload.dir", uploadDir.getPath());
	}

	@After
	public void clearUploadDir() {
		System.clearProperty("file.upload.dir");
	}

	/** Sends a plain form field, then each name with the content "content of <name>". */
	private static Reply upload(String... fileNames) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A plain field comes first, so every upload also checks that the endpoint passes over
		// parts that carry no filename.
		body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhello\r\n")
				.getBytes(StandardCharsets.UTF_8));
		for (String fileName : fileNames) {
			// The file content is "content of " plus the name, e.g. 11 + 5 = 16 bytes for "a.txt",
			// the Content-Length that the download test expects.
			body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: text/plain\r\n\r\ncontent of " + fileName + "\r\n")
							.getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return call("POST", "/file/upload", "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray(), null);
	}

	private static Reply download(File file) throws IOException {
		// The absolute path goes into the query string as it is; whether it lies inside the upload
		// folder decides between 403 and an answer.
		return call("GET", "/file/download?filePath=" + file.getAbsolutePath(), null, null, null);
	}

	@Test
	public void uploadWritesEachFileAndAnswersTheLast() throws Exception {
		Reply reply = upload("a.txt", "b.txt");
		File last = new File(uploadDir, "b.txt");
		// With two files, the answer describes only the last one, b.txt, although a.txt is written
		// too.
		assertEquals("fileName=b.txt, filePath=" + last.getAbsolutePath() + ", uploadResult=true", reply.text());
		assertEquals("content of a.txt", new String(Files.readAllBytes(new File(uploadDir, "a.txt").toPath()),
				StandardCharsets.UTF_8));
		assertTrue(last.isFile());
	}

	@Test
	public void downloadAnswersTheFileAfterRemovingOldOnes() throws Exception {
		upload("a.txt", "old.txt");
		File old = new File(uploadDir, "old.txt");
		File requested = new File(uploadDir, "a.txt");
		// 25 × 60 × 60 × 1000 = 90,000,000 ms, or 25 hours back, which is old enough that the
		// download is expected to remove old.txt.
		assertTrue(old.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
		// The requested file gets the same age, so the later asserts show it is served and kept
		// although it is just as old.
		assertTrue(requested.setLastModified(old.lastModified()));
		Reply reply = download(requested);
		assertArrayEquals("content of a.txt".getBytes(StandardCharsets.UTF_8), reply.body);
		assertEquals("attachment; filename=a.txt", reply.connection.getHeaderField("Content-Disposition"));
		assertEquals("16", reply.connection.getHeaderField("Content-Length"));
		assertFalse(old.exists());
		assertTrue(requested.isFile());
	}

	@Test
	public void refusals() throws Exception {
		upload("a.txt");
		File outside = temporaryFolder.newFile("outside.txt");
		// The file exists but lies beside the upload folder rather than inside it, so the answer
		// is 403 and not 404.
		assertEquals(403, download(outside).status);
		assertEquals(404, download(new File(uploadDir, "none.txt")).status);
		assertEquals(404, call("GET", "/file/other", null, null, null).status);
		System.clearProperty("file.upload.dir");
		// With no upload folder configured, an upload fails with 500, and a path in the former
		// folder no longer counts as inside, so it gets 403.
		assertEquals(500, upload("a.txt").status);
		assertEquals(403, download(new File(uploadDir, "a.txt")).status);
	}

	@Test
	public void uploadNameLeavingTheFolderIsRefused() throws Exception {
		File outside = new File(temporaryFolder.getRoot(), "x.txt");
		// The expected filePath keeps the unnormalised "upload/../x.txt", while fileName holds
		// only the last part, "x.txt".
		String refused = "fileName=x.txt, filePath=" + new File(uploadDir, "../x.txt").getAbsolutePath()
				+ ", uploadResult=false";
		assertEquals(refused, upload("../x.txt").text());
		// The refused name comes last, so it is what the answer reports, although a.txt before it
		// is still written.
		assertEquals(refused, upload("a.txt", "../x.txt").text());
		assertTrue(new File(uploadDir, "a.txt").isFile());
		assertFalse(outside.exists());
		// A body that is not multipart yields a FileInfo with no field set.
		assertEquals("fileName=null, filePath=null, uploadResult=false",
				call("POST", "/file/upload", "text/plain", new byte[1], null).text());
	}
}

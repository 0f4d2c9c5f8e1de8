/*
 * Runs StatelessIntelliGIDServerServices against a DocumentServerStub started in the same JVM for
 * each test. Each test therefore begins with an empty server whose document and electronic file
 * ids start at 1. The tests cover save state, document details, borrowing, returning with new
 * versions, download, cancel, the last borrowed list, emails found by entry ID, configuration, and
 * the id precondition. Whether a save is complete depends on the server's save delay. With a delay
 * of 0 each save is complete at once, and with Long.MAX_VALUE it stays in progress.
 */
package com.dalrotor.intelligid.addin.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dalrotor.intelligid.addin.model.DocumentDetail;
import com.dalrotor.intelligid.addin.model.DocumentSummary;
import com.dalrotor.intelligid.addin.model.EmailDetail;
import com.dalrotor.intelligid.addin.model.IntelliGIDServerInfo;
import com.dalrotor.intelligid.addin.model.enums.BorrowState;
import com.dalrotor.intelligid.addin.model.enums.SaveState;
import com.dalrotor.intelligid.addin.stubs.DocumentServerStub;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server jobs, against the document server stand-in started in-process.
 */
public class StatelessIntelliGIDServerServicesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DocumentServerStub server;
	private StatelessIntelliGIDServerServices services;

	@Before
	public void startServer() throws Exception {
		// Port 0 takes a free port. A save delay of 0 makes saves complete as soon as they arrive,
		// unless a test raises the delay.
		server = new DocumentServerStub(0, 0);
		services = servicesFor("alice");
	}

	@After
	public void stopServer() {
		// Stopping the server after each test releases its port before the next test starts a new
		// one.
		server.stop();
	}

	@Test
	public void saveIsInProgressUntilTheServerCompletesIt() throws Exception {
		// The server treats a save as complete when currentTimeMillis minus the receive time is at
		// least the delay. That difference never reaches Long.MAX_VALUE, so the save stays in
		// progress until the delay is set back to 0.
		server.setSaveDelay(Long.MAX_VALUE);
		DocumentDetail document = saved("Invitation.pdf", "invitation");
		assertEquals(SaveState.SAVE_IN_PROGRESS, document.getSaveState());
		assertEquals("1.0", document.getVersion());

		services.updateDocument(document);
		assertEquals(SaveState.SAVE_IN_PROGRESS, document.getSaveState());
		server.setSaveDelay(0);
		// With the delay back at 0, the next update sees the save as complete and the state
		// becomes SAVED.
		services.updateDocument(document);
		assertEquals(SaveState.SAVED, document.getSaveState());
	}

	@Test
	public void getDocumentDetailReadsTheSavedDocument() throws Exception {
		DocumentDetail saved = saved("Invitation.pdf", "invitation");

		DocumentDetail document = services.getDocumentDetail(saved.getId());

		assertEquals(saved.getDocumentId(), document.getDocumentId());
		assertEquals("Invitation", document.getDocumentTitle());
		assertEquals("Invitation.pdf", document.getFileName());
		// 10 is the byte length of "invitation" in UTF-8: ten ASCII letters.
		assertEquals(10, document.getServerLength());
		assertEquals(BorrowState.NOT_BORROWED, document.getBorrowedState());
	}

	@Test
	public void borrowIsRefusedWhileAnotherUserHasTheDocument() throws Exception {
		DocumentDetail document = saved("Plan.docx", "plan");

		services.borrow(document);
		assertEquals(BorrowState.BORROWED_BY_USER, document.getBorrowedState());
		try {
			// A services object for a second user borrows the same document. The error code that
			// the server returns is expected as the exception message.
			servicesFor("bob").borrow(document);
			fail();
		} catch (RuntimeException e) {
			assertEquals("DOCUMENT_BORROWED_BY_OTHER_USER", e.getMessage());
		}
		DocumentDetail other = saved("Notes.docx", "notes");
		// A user name with a non-ASCII letter borrows a different document that nobody holds, and
		// the borrow is expected to succeed.
		servicesFor("Zo\u00e9").borrow(other);
		assertEquals(BorrowState.BORROWED_BY_USER, other.getBorrowedState());
	}

	@Test
	public void returnAsWorkVersionAddsAMinorVersion() throws Exception {
		DocumentDetail document = saved("Plan.docx", "plan");
		services.borrow(document);
		// The new content is 18 bytes in UTF-8, which is the LastVersionServerLength expected
		// after the return.
		Files.write(document.getFile().toPath(), "plan, second draft".getBytes(StandardCharsets.UTF_8));

		services.returnAsWorkVersion(document);

		// The document keeps 1.0 as its own version. The last version becomes 1.1 because a work
		// version raises only the minor number of 1.0.
		assertEquals("1.0", document.getVersion());
		assertEquals("1.1", document.getLastVersion());
		assertEquals(Long.valueOf(18), document.getLastVersionServerLength());
		assertEquals(BorrowState.NOT_BORROWED, document.getBorrowedState());
		assertEquals("1.1", services.getDocumentDetail(document.getLastVersionElectronicFileID()).getVersion());
	}

	@Test
	public void returnAsFinalVersionAddsAMajorVersion() throws Exception {
		DocumentDetail document = saved("Plan.docx", "plan");
		services.borrow(document);

		services.returnAsFinalVersion(document);

		// A final version raises the major number, so 1.0 becomes 2.0. The last version file name
		// is expected to be the name of the uploaded file.
		assertEquals("2.0", document.getLastVersion());
		assertEquals("Plan.docx", document.getLastVersionFileName());
	}

	@Test
	public void downloadWritesTheSavedBytes() throws Exception {
		DocumentDetail document = saved("Invitation.pdf", "invitation");
		// The download goes to a new file, so the bytes compared below can only come from the
		// server.
		document.setFile(new File(folder.getRoot(), "copy.pdf"));

		services.download(document);

		assertArrayEquals("invitation".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(document.getFile().toPath()));
		try {
			// No electronic file with id 999 exists, so the server's error code is expected as the
			// message.
			services.download(999L, new File(folder.getRoot(), "none.pdf"));
			fail();
		} catch (RuntimeException e) {
			assertEquals("UNKNOWN_ELECTRONIC_FILE", e.getMessage());
		}
		IntelliGIDServerInfo missing = new IntelliGIDServerInfo();
		// No handler serves this path, so the server answers 404. The test expects the HTTP status
		// line as the exception message.
		missing.setIntelligidUrl(server.getUrl() + "/missing");
		try {
			new StatelessIntelliGIDServerServices(missing).download(document);
			fail();
		} catch (RuntimeException e) {
			assertEquals("HTTP/1.1 404 Not Found", e.getMessage());
		}
	}

	@Test
	public void cancelSaveRemovesTheDocument() throws Exception {
		// The delay keeps the save in progress, because the server refuses to cancel a save that
		// is already complete.
		server.setSaveDelay(Long.MAX_VALUE);
		DocumentDetail document = saved("Invitation.pdf", "invitation");

		services.cancelSave(document.getId());

		// Exist is set to true first, so the false that follows can only come from updateDocument
		// finding no document.
		document.setExist(true);
		services.updateDocument(document);
		assertFalse(document.isExist());
	}

	@Test
	public void get15LastBorrowedDocumentsKeepsTheSupportedExtensions() throws Exception {
		// The same user borrows both documents. Filtering the list on the extension "docx" must
		// then leave only Plan.docx.
		services.borrow(saved("Plan.docx", "plan"));
		services.borrow(saved("Invitation.pdf", "invitation"));

		List<DocumentSummary> summaries = services.get15LastBorrowedDocuments(Arrays.asList("docx"));

		assertEquals(1, summaries.size());
		assertEquals("Plan.docx", summaries.get(0).getFileName());
		assertEquals(BorrowState.BORROWED_BY_USER, summaries.get(0).getBorrowedState());
	}

	@Test
	public void savedEmailIsFoundByItsEntryId() throws Exception {
		EmailDetail email = new EmailDetail();
		// The entry ID is set before the save, so the document can be found later by that ID
		// alone.
		email.setEntryId("<1@mail>");
		email.setFile(file("Invitation.eml", "Subject: invitation"));
		services.save(email);

		EmailDetail found = new EmailDetail();
		found.setEntryId("<1@mail>");
		services.updateEmailDetail(found);
		assertEquals(email.getDocumentId(), found.getDocumentId());
		assertEquals(SaveState.SAVED, found.getSaveState());

		EmailDetail unknown = new EmailDetail();
		unknown.setEntryId("<2@mail>");
		// For an unknown entry ID the server answers with DocumentID "null", which the test
		// expects to become a null id.
		services.updateEmailDetail(unknown);
		assertNull(unknown.getDocumentId());
	}

	@Test
	public void getConfigurationReturnsTheServerValues() throws Exception {
		Properties configuration = new Properties();
		// The test loads the same resource that the server reads, so the two sets of values must
		// match.
		try (InputStream in = DocumentServerStub.class.getResourceAsStream("configuration.properties")) {
			configuration.load(in);
		}

		// Both sides are copied into HashMaps, so only the entries are compared, whatever map type
		// getConfiguration returns.
		assertEquals(new HashMap<Object, Object>(configuration), new HashMap<Object, Object>(services.getConfiguration()));
	}

	@Test
	public void updateDocumentNeedsAnId() {
		try {
			// A new DocumentDetail has no id, so a RuntimeException with this message is expected
			// before any request is sent.
			services.updateDocument(new DocumentDetail());
			fail();
		} catch (RuntimeException e) {
			assertEquals("File id must be not null", e.getMessage());
		}
	}

	/**
	 * Each services object carries its own user name, so calls made through different objects act
	 * as different users of the same server.
	 */
	private StatelessIntelliGIDServerServices servicesFor(String user) {
		IntelliGIDServerInfo serverInfo = new IntelliGIDServerInfo();
		serverInfo.setIntelligidUrl(server.getUrl());
		serverInfo.setUser(user);
		return new StatelessIntelliGIDServerServices(serverInfo);
	}

	/**
	 * The document is saved under the test's main user, so it gets version 1.0 and a state that
	 * follows the server's current save delay.
	 */
	private DocumentDetail saved(String name, String content) throws Exception {
		DocumentDetail document = new DocumentDetail();
		document.setFile(file(name, content));
		services.save(document);
		return document;
	}

	/**
	 * The content is written as UTF-8 into the folder root. The file name matters because the
	 * server takes its base name as the document title.
	 */
	private File file(String name, String content) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}

/*
 * Checks how ResponseUtils turns the server's XML elements into DocumentDetail and DocumentSummary
 * objects. Values may come as attributes or as child elements. The tests expect surrounding spaces
 * to be trimmed, and the text "null" or a blank value to give null. They expect booleans, numbers,
 * dates given in milliseconds and enum names in any case to be converted. They also check how an
 * unreadable document is reset and the message for a missing required value.
 */
package com.dalrotor.intelligid.addin.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrotor.intelligid.addin.model.DocumentDetail;
import com.dalrotor.intelligid.addin.model.DocumentSummary;
import com.dalrotor.intelligid.addin.model.enums.BorrowState;
import com.dalrotor.intelligid.addin.model.enums.SaveState;

import java.util.Date;

import org.jdom.Element;
import org.junit.Test;

public class ResponseUtilsTest {

	@Test
	public void updateDocumentReadsChildElementsAndAttributes() {
		// Some values are given as attributes and others, below, as child elements, so both places
		// are read.
		Element element = new Element("document").setAttribute("DocumentID", "12").setAttribute("ReadPermissions", "true")
				.setAttribute("WritePermissions", "false").setAttribute("Version", "1.1").setAttribute("LastVersionFileName", " ");
		// The lower-case "borrowed_by_user" is expected to map to BORROWED_BY_USER, and "1000" to
		// new Date(1000).
		element.addContent(child("BorrowedState", "borrowed_by_user")).addContent(child("BorrowedDate", "1000"))
				.addContent(child("Complete", "false")).addContent(child("ServerLength", "345"))
				.addContent(child("LastVersion", "null")).addContent(child("DocumentTitle", " Invitation "));

		DocumentDetail document = ResponseUtils.toDocument(element);

		assertEquals(Long.valueOf(12), document.getDocumentId());
		assertTrue(document.isReadPermissions());
		assertFalse(document.isWritePermissions());
		assertEquals(BorrowState.BORROWED_BY_USER, document.getBorrowedState());
		assertEquals(new Date(1000), document.getBorrowedDate());
		// Complete set to "false" is expected to give SAVE_IN_PROGRESS.
		assertEquals(SaveState.SAVE_IN_PROGRESS, document.getSaveState());
		assertEquals(345, document.getServerLength());
		assertEquals("Invitation", document.getDocumentTitle());
		assertEquals("1.1", document.getVersion());
		assertNull(document.getLastVersion());
		assertNull(document.getLastVersionFileName());
		// LastDocumentModification is absent from the element, and the test expects null rather
		// than an error, unlike the missing Complete in the test further down.
		assertNull(document.getLastDocumentModification());
	}

	@Test
	public void updateDocumentResetsTheDetailsOfAnUnreadableDocument() {
		DocumentDetail document = new DocumentDetail();
		document.setDocumentTitle("Old title");
		document.setVersion("1.0");
		document.setSaveState(SaveState.SAVE_IN_PROGRESS);

		// Both permissions are false and no other values are given. The test expects the stale
		// title and version to be cleared, SAVED as the state, and no error for the missing
		// Complete.
		ResponseUtils.updateDocument(document, new Element("document").setAttribute("DocumentID", "3")
				.setAttribute("ReadPermissions", "false").setAttribute("WritePermissions", "false"));

		assertEquals(Long.valueOf(3), document.getDocumentId());
		assertNull(document.getDocumentTitle());
		assertNull(document.getVersion());
		assertEquals(SaveState.SAVED, document.getSaveState());
	}

	@Test
	public void updateDocumentNamesAMissingRequiredProperty() {
		// Read permission is true here, so the missing Complete is expected to raise a
		// RuntimeException whose message names the parameter.
		Element element = new Element("document").setAttribute("DocumentID", "3").setAttribute("ReadPermissions", "true")
				.setAttribute("WritePermissions", "true");
		try {
			ResponseUtils.toDocument(element);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Parameter 'Complete' is missing in response", e.getMessage());
		}
	}

	@Test
	public void toDocumentSummaryReadsEveryProperty() {
		// Every summary value is given as an attribute. BorrowedDate "2000" is in milliseconds and
		// is expected to read as new Date(2000).
		Element element = new Element("document").setAttribute("ElectronicFileID", "8").setAttribute("DocumentID", "4")
				.setAttribute("BorrowedState", "NOT_BORROWED").setAttribute("BorrowedDate", "2000")
				.setAttribute("DocumentTitle", "Plan").setAttribute("FileName", "Plan.docx").setAttribute("Version", "2.0");

		DocumentSummary summary = ResponseUtils.toDocumentSummary(element);

		assertEquals(Long.valueOf(8), summary.getElectronicFileId());
		assertEquals(Long.valueOf(4), summary.getDocumentId());
		assertEquals(BorrowState.NOT_BORROWED, summary.getBorrowedState());
		assertEquals(new Date(2000), summary.getBorrowedDate());
		assertEquals("Plan", summary.getDocumentTitle());
		assertEquals("Plan.docx", summary.getFileName());
		assertEquals("2.0", summary.getVersion());
	}

	private static Element child(String name, String text) {
		return new Element(name).setText(text);
	}
}

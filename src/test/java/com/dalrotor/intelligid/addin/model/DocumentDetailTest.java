/*
 * Stores an electronic file ID in the custom properties of real office files through
 * DocumentDetail and reads it back, for an OOXML docx and an OLE2 xls. The tests check that the
 * other properties and the content are kept after the write. They also check a file without the
 * property, an empty file, and the version comparison. Each test writes its files into a JUnit
 * temporary folder.
 */
package com.dalrotor.intelligid.addin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrotor.intelligid.addin.model.enums.SaveState;
import com.dalrotor.intelligid.addin.utils.DocumentVideException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentDetailTest {

	/**
	 * TemporaryFolder gives each test a fresh directory and deletes it after the test, so files
	 * from one test never reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesThenReadsTheElectronicFileIdOfADocx() throws Exception {
		File file = folder.newFile("report.docx");
		XWPFDocument docx = new XWPFDocument();
		docx.createParagraph().createRun().setText("report");
		// An unrelated custom property is added before the write, so the assertions after the
		// round trip can show that writing the ID leaves other properties in place.
		docx.getProperties().getCustomProperties().addProperty("Author code", "kept");
		try (OutputStream out = new FileOutputStream(file)) {
			docx.write(out);
		}

		// The first write stores 7. The second write, after setId(42L), must replace it, so the
		// expected read is 42 and not 7.
		DocumentDetail document = detailOf(file, 7L);
		document.writeElectronicFileID("ElectronicFileID");
		// A second write replaces the value and keeps the other properties
		document.setId(42L);
		document.writeElectronicFileID("ElectronicFileID");

		// A new detail with a null id, so the 42 read back can only come from the file and not
		// from the object that wrote it.
		DocumentDetail read = detailOf(file, null);
		read.readElectronicFileID("ElectronicFileID");
		assertEquals(Long.valueOf(42), read.getId());
		XWPFDocument reopened = new XWPFDocument(new FileInputStream(file));
		assertEquals("kept", reopened.getProperties().getCustomProperties().getProperty("Author code").getLpwstr());
		assertEquals("report", reopened.getParagraphs().get(0).getText());
	}

	@Test
	public void writesThenReadsTheElectronicFileIdOfAnOle2Document() throws Exception {
		File file = folder.newFile("sheet.xls");
		HSSFWorkbook workbook = new HSSFWorkbook();
		workbook.createSheet("data");
		try (OutputStream out = new FileOutputStream(file)) {
			workbook.write(out);
		}

		detailOf(file, 42L).writeElectronicFileID("ElectronicFileID");

		DocumentDetail read = detailOf(file, null);
		read.readElectronicFileID("ElectronicFileID");
		assertEquals(Long.valueOf(42), read.getId());
		assertEquals("data", new HSSFWorkbook(new FileInputStream(file)).getSheetName(0));
	}

	@Test
	public void readingADocumentWithoutThePropertyLeavesItNotSaved() throws Exception {
		File file = folder.newFile("new.docx");
		try (OutputStream out = new FileOutputStream(file)) {
			new XWPFDocument().write(out);
		}
		// The id of 5 and the SAVED state are set first, so the assertions show that reading a
		// file without the property clears the id to null and sets NOT_SAVED.
		DocumentDetail document = detailOf(file, 5L);
		document.setSaveState(SaveState.SAVED);

		document.readElectronicFileID("ElectronicFileID");

		assertNull(document.getId());
		assertEquals(SaveState.NOT_SAVED, document.getSaveState());
	}

	@Test
	public void readingAnEmptyFileThrows() throws Exception {
		try {
			// A file from newFile has zero bytes, so OfficeDocumentPropertiesUtil.getLongProperty
			// throws DocumentVideException for it. The test expects readElectronicFileID to
			// surface that exception as the cause of a RuntimeException.
			detailOf(folder.newFile("empty.docx"), null).readElectronicFileID("ElectronicFileID");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof DocumentVideException);
		}
	}

	@Test
	public void isLastVersionOnlyWhenBothVersionsAreSetAndEqual() {
		DocumentDetail document = new DocumentDetail();
		assertFalse(document.isLastVersion());
		document.setVersion("1.1");
		assertFalse(document.isLastVersion());
		document.setLastVersion("2.0");
		assertFalse(document.isLastVersion());
		document.setLastVersion("1.1");
		assertTrue(document.isLastVersion());
	}

	private static DocumentDetail detailOf(File file, Long id) {
		DocumentDetail document = new DocumentDetail();
		document.setFile(file);
		document.setId(id);
		return document;
	}
}

package com.dalrotor.intelligid.addin.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.HPSFPropertiesOnlyDocument;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;

/**
 * Reads and writes the custom properties of office documents, OOXML (docx, xlsx, pptx) and OLE2
 * (doc, xls, ppt), and reads the entry ID of email files.
 */
public class OfficeDocumentPropertiesUtil {

	/**
	 * Value of the custom property name, as a Long, or null when the document has no such
	 * property. An empty file, as a new document not yet written, throws DocumentVideException.
	 */
	public static Long getLongProperty(File file, String name) throws IOException, DocumentVideException {
		byte[] content = FileUtils.readFileToByteArray(file);
		if (content.length == 0) {
			throw new DocumentVideException();
		}
		String value;
		if (FileMagic.valueOf(content) == FileMagic.OOXML) {
			CTProperty property = getOOXMLProperties(openPackage(content)).getCustomProperties().getProperty(name);
			if (property == null) {
				value = null;
			} else {
				// The text of the property's single value element, whatever its type
				XmlCursor cursor = property.newCursor();
				value = cursor.getTextValue();
				cursor.dispose();
			}
		} else {
			DocumentSummaryInformation summary = new HPSFPropertiesOnlyDocument(new POIFSFileSystem(new ByteArrayInputStream(content)))
					.getDocumentSummaryInformation();
			CustomProperties properties = summary == null ? null : summary.getCustomProperties();
			Object property = properties == null ? null : properties.get(name);
			value = property == null ? null : property.toString();
		}
		return value == null ? null : Long.valueOf(value.trim());
	}

	/**
	 * Reads the document from source, sets its custom property name to the text value, keeping the
	 * other properties, and writes the document to destination, which may be source itself.
	 */
	public static void writeProperty(File source, File destination, String name, String value) throws IOException {
		// Read whole before writing, as source and destination may be the same file
		byte[] content = FileUtils.readFileToByteArray(source);
		OutputStream out = null;
		try {
			if (FileMagic.valueOf(content) == FileMagic.OOXML) {
				OPCPackage documentPackage = openPackage(content);
				POIXMLProperties properties = getOOXMLProperties(documentPackage);
				POIXMLProperties.CustomProperties customProperties = properties.getCustomProperties();
				List<CTProperty> propertyList = customProperties.getUnderlyingProperties().getPropertyList();
				for (int i = 0; i < propertyList.size(); i++) {
					if (name.equals(propertyList.get(i).getName())) {
						customProperties.getUnderlyingProperties().removeProperty(i);
						break;
					}
				}
				customProperties.addProperty(name, value);
				properties.commit();
				out = new FileOutputStream(destination);
				documentPackage.save(out);
			} else {
				HPSFPropertiesOnlyDocument document = new HPSFPropertiesOnlyDocument(new POIFSFileSystem(new ByteArrayInputStream(content)));
				if (document.getDocumentSummaryInformation() == null) {
					document.createInformationProperties();
				}
				DocumentSummaryInformation summary = document.getDocumentSummaryInformation();
				CustomProperties customProperties = summary.getCustomProperties();
				if (customProperties == null) {
					customProperties = new CustomProperties();
				}
				customProperties.put(name, value);
				summary.setCustomProperties(customProperties);
				out = new FileOutputStream(destination);
				document.write(out);
			}
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Message-ID header of the MIME message (.eml) file, or null when it has none.
	 */
	public static String getEntryID(File file) throws IOException, MessagingException {
		InputStream in = new FileInputStream(file);
		try {
			return new MimeMessage(Session.getInstance(new Properties()), in).getMessageID();
		} finally {
			in.close();
		}
	}

	private static OPCPackage openPackage(byte[] content) throws IOException {
		try {
			return OPCPackage.open(new ByteArrayInputStream(content));
		} catch (InvalidFormatException e) {
			throw new IOException(e);
		}
	}

	private static POIXMLProperties getOOXMLProperties(OPCPackage documentPackage) throws IOException {
		try {
			return new POIXMLProperties(documentPackage);
		} catch (OpenXML4JException e) {
			throw new IOException(e);
		} catch (XmlException e) {
			throw new IOException(e);
		}
	}
}

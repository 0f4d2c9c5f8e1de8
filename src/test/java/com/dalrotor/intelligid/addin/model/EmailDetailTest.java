/*
 * Checks that EmailDetail.readEntryId takes the entry ID from the Message-ID header of a written
 * .eml file.
 */
package com.dalrotor.intelligid.addin.model;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EmailDetailTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsTheEntryIdFromTheMessageId() throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setSubject("Invitation");
		message.setText("Hello");
		File file = folder.newFile("invitation.eml");
		try (OutputStream out = new FileOutputStream(file)) {
			// MimeMessage.writeTo calls saveChanges on an unsaved message, which gives it a
			// Message-ID header. So getMessageID afterwards returns the same value that the file
			// holds.
			message.writeTo(out);
		}
		EmailDetail email = new EmailDetail();
		email.setFile(file);

		email.readEntryId();

		assertEquals(message.getMessageID(), email.getEntryId());
	}
}

/*
 * Runs one save round trip against a server by hand. main fills a server description with a base
 * address and a user, wraps it in the stateless services and hands a file to testSave. testSave
 * saves a new document, refreshes it with updateDocument and prints its id and save state.
 */
package com.dalrotor.intelligid.addin;

import com.dalrotor.intelligid.addin.model.DocumentDetail;
import com.dalrotor.intelligid.addin.model.IntelliGIDServerInfo;
import com.dalrotor.intelligid.addin.services.StatelessIntelliGIDServerServices;

import java.io.File;

public class UsageExemples {

	public static void main(String[] argv) throws InterruptedException {
		IntelliGIDServerInfo server = new IntelliGIDServerInfo();
		server.setIntelligidUrl("http://localhost:8080/intelligid");
		server.setUser("admin");
		StatelessIntelliGIDServerServices services = new StatelessIntelliGIDServerServices(server);
		// The first command-line argument, if given, names the file to save; otherwise a fixed
		// local path is used.
		testSave(services, new File(argv.length > 0 ? argv[0] : "C:\\Users\\user\\Downloads\\2013-03-17_Invitation.pdf"));
	}

	private static void testDownloadFile(StatelessIntelliGIDServerServices services) {
		services.download(30l,new File("C:\\vm\\Example_ActiveDirectory (1).docx"));
	}
	
	private static void testSave(StatelessIntelliGIDServerServices services, File file) throws InterruptedException {
		DocumentDetail document = new DocumentDetail();
		document.setFile(file);
		services.save(document);
		// Waits one second between the save call and the first read of the document's id.
		Thread.sleep(1000);
		System.out.println(document.getDocumentId());
		// The id is printed both before and after this call, so the two lines show what
		// updateDocument changed.
		services.updateDocument(document);
		System.out.println(document.getSaveState());
		System.out.println(document.getDocumentId());
	}
}

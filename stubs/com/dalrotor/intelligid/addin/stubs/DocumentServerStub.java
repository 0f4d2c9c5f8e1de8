/*
 * Serves an in-memory imitation of the document web services over the JDK HTTP server. Each POST
 * under /intelligid/webservices/ is parsed by readRequest into XML parameters and file parts,
 * dispatched by service name in answer, and answered as XML, or as raw bytes for getFile; a
 * ServiceException becomes an error element carrying its code. Documents and their versions live
 * in two maps keyed by ids counted up from 1, and handle is synchronized, so requests never touch
 * those maps concurrently. A version counts as complete once saveDelay milliseconds have passed
 * since it was received.
 */
package com.dalrotor.intelligid.addin.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the document server, which can't be had here: a small in-memory server answering
 * the add-in's web services (multipart POSTs to /intelligid/webservices/SERVICE, XML answers) for
 * tests and manual runs. Settings: the port (system property stub.port, 8080 by default) and the
 * delay after which a save is complete (stub.saveDelay, in milliseconds, 500 by default).
 */
public class DocumentServerStub implements HttpHandler {

	private static final String CONTEXT = "/intelligid";

	private HttpServer server;
	private long saveDelay;
	private long nextDocumentId = 1;
	private long nextElectronicFileId = 1;
	private Map<Long, StoredDocument> documents = new HashMap<Long, StoredDocument>();
	private Map<Long, ElectronicFile> electronicFiles = new HashMap<Long, ElectronicFile>();

	public static void main(String[] argv) throws IOException {
		DocumentServerStub stub = new DocumentServerStub(Integer.getInteger("stub.port", 8080), Long.getLong("stub.saveDelay", 500));
		System.out.println("Document server stand-in listening on " + stub.getUrl());
	}

	/**
	 * Starts listening on localhost; port 0 takes a free port.
	 */
	public DocumentServerStub(int port, long saveDelay) throws IOException {
		this.saveDelay = saveDelay;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(CONTEXT + "/webservices/", this);
		server.start();
	}

	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort() + CONTEXT;
	}

	/**
	 * @param saveDelay the delay in milliseconds after which a save is complete
	 */
	public void setSaveDelay(long saveDelay) {
		this.saveDelay = saveDelay;
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		String contentType = "text/xml; charset=UTF-8";
		try {
			String service = exchange.getRequestURI().getPath().substring((CONTEXT + "/webservices/").length());
			Map<String, String> parameters = new HashMap<String, String>();
			Map<String, BodyPart> files = new HashMap<String, BodyPart>();
			readRequest(exchange, parameters, files);
			if (service.equals("getFile")) {
				answer = getElectronicFile(parameters).content;
				contentType = "application/octet-stream";
			} else {
				answer = toBytes(answer(service, parameters, files));
			}
		} catch (ServiceException e) {
			answer = toBytes(new Element("error").setAttribute("code", e.getMessage()));
		} catch (MessagingException e) {
			throw new IOException(e);
		} catch (JDOMException e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private Element answer(String service, Map<String, String> parameters, Map<String, BodyPart> files)
			throws ServiceException, IOException, MessagingException {
		String user = parameters.get("username");
		if (service.equals("saveDocument")) {
			return saveDocument(parameters.get("entryID"), files.get("file"));
		} else if (service.equals("refresh")) {
			return refresh(parameters, user);
		} else if (service.equals("borrowDocument")) {
			ElectronicFile electronicFile = getElectronicFile(parameters);
			StoredDocument document = electronicFile.document;
			if (document.borrower != null && !document.borrower.equals(user)) {
				throw new ServiceException("DOCUMENT_BORROWED_BY_OTHER_USER");
			}
			document.borrower = user;
			document.borrowedDate = System.currentTimeMillis();
			document.lastBorrowDates.put(user, document.borrowedDate);
			return documentsAnswer(electronicFile, user);
		} else if (service.equals("returnDocument")) {
			return returnDocument(getElectronicFile(parameters), Boolean.parseBoolean(parameters.get("finalise")), files.get("file"), user);
		} else if (service.equals("cancelSaveDocument")) {
			ElectronicFile electronicFile = getElectronicFile(parameters);
			if (isComplete(electronicFile)) {
				throw new ServiceException("SAVE_ALREADY_COMPLETE");
			}
			electronicFiles.remove(electronicFile.id);
			electronicFile.document.versions.remove(electronicFile);
			if (electronicFile.document.versions.isEmpty()) {
				documents.remove(electronicFile.document.id);
			}
			return new Element("cancelSaveDocument");
		} else if (service.equals("getDocumentIDForEntryID")) {
			Element root = new Element("document").setAttribute("DocumentID", "null").setAttribute("Complete", "false");
			for (StoredDocument document : documents.values()) {
				if (document.entryId != null && document.entryId.equals(parameters.get("entryID"))) {
					root.setAttribute("DocumentID", document.id + "");
					root.setAttribute("Complete", isComplete(document.getLastVersion()) + "");
				}
			}
			return root;
		}
		throw new ServiceException("UNKNOWN_SERVICE");
	}

	private Element saveDocument(String entryId, BodyPart file) throws IOException, MessagingException {
		StoredDocument document = new StoredDocument();
		document.id = nextDocumentId++;
		document.title = FilenameUtils.getBaseName(file.getFileName());
		document.entryId = entryId;
		documents.put(document.id, document);
		ElectronicFile electronicFile = addVersion(document, "1.0", file);
		Element root = new Element("saveDocument").setAttribute("DocumentID", document.id + "");
		if (entryId == null) {
			root.setAttribute("ElectronicFileID", electronicFile.id + "").setAttribute("Version", electronicFile.version);
		}
		return root;
	}

	/**
	 * The file becomes the document's newest version: 1.0 then 1.1 as work versions, 2.0 as the
	 * final version after 1.x.
	 */
	private Element returnDocument(ElectronicFile returned, boolean finalise, BodyPart file, String user)
			throws ServiceException, IOException, MessagingException {
		StoredDocument document = returned.document;
		if (!user.equals(document.borrower)) {
			throw new ServiceException("DOCUMENT_NOT_BORROWED_BY_USER");
		}
		String[] lastVersion = document.getLastVersion().version.split("\\.");
		int major = Integer.parseInt(lastVersion[0]);
		int minor = Integer.parseInt(lastVersion[1]);
		addVersion(document, finalise ? (major + 1) + ".0" : major + "." + (minor + 1), file);
		document.borrower = null;
		document.borrowedDate = null;
		return documentsAnswer(returned, user);
	}

	private ElectronicFile addVersion(StoredDocument document, String version, BodyPart file) throws IOException, MessagingException {
		ElectronicFile electronicFile = new ElectronicFile();
		electronicFile.id = nextElectronicFileId++;
		electronicFile.document = document;
		electronicFile.version = version;
		electronicFile.fileName = file.getFileName();
		electronicFile.content = IOUtils.toByteArray(file.getInputStream());
		electronicFile.received = System.currentTimeMillis();
		document.versions.add(electronicFile);
		document.lastModification = electronicFile.received;
		electronicFiles.put(electronicFile.id, electronicFile);
		return electronicFile;
	}

	private Element refresh(Map<String, String> parameters, String user) throws IOException {
		Element root = new Element("refresh");
		if (Boolean.parseBoolean(parameters.get("wantConfigurationValues"))) {
			Properties configuration = new Properties();
			InputStream in = DocumentServerStub.class.getResourceAsStream("configuration.properties");
			configuration.load(in);
			in.close();
			for (String name : configuration.stringPropertyNames()) {
				root.addContent(new Element(name).setText(configuration.getProperty(name)));
			}
			return root;
		}
		Element documentsElement = new Element("documents");
		for (String listened : split(parameters.get("listenedDocumentsIDs"))) {
			ElectronicFile electronicFile = electronicFiles.get(Long.valueOf(listened.split(":")[0]));
			if (electronicFile != null) {
				documentsElement.addContent(toElement(electronicFile, user));
			}
		}
		List<StoredDocument> borrowed = new ArrayList<StoredDocument>();
		List<String> extensions = split(parameters.get("supportedExtensions").toLowerCase());
		for (StoredDocument document : documents.values()) {
			String extension = FilenameUtils.getExtension(document.getLastVersion().fileName).toLowerCase();
			if (document.lastBorrowDates.containsKey(user) && (extensions.isEmpty() || extensions.contains(extension))) {
				borrowed.add(document);
			}
		}
		Collections.sort(borrowed, new Comparator<StoredDocument>() {
			public int compare(StoredDocument first, StoredDocument second) {
				return second.lastBorrowDates.get(user).compareTo(first.lastBorrowDates.get(user));
			}
		});
		Element borrowedElement = new Element("borrowedDocuments");
		for (StoredDocument document : borrowed.subList(0, Math.min(15, borrowed.size()))) {
			ElectronicFile lastVersion = document.getLastVersion();
			Element summary = new Element("document").setAttribute("ElectronicFileID", lastVersion.id + "")
					.setAttribute("FileName", lastVersion.fileName).setAttribute("Version", lastVersion.version);
			setDocumentProperties(summary, document, user);
			borrowedElement.addContent(summary);
		}
		root.addContent(documentsElement);
		root.addContent(borrowedElement);
		return root;
	}

	private Element documentsAnswer(ElectronicFile electronicFile, String user) {
		Element root = new Element("answer");
		root.addContent(new Element("documents").addContent(toElement(electronicFile, user)));
		return root;
	}

	private Element toElement(ElectronicFile electronicFile, String user) {
		ElectronicFile lastVersion = electronicFile.document.getLastVersion();
		Element element = new Element("document").setAttribute("ReadPermissions", "true").setAttribute("WritePermissions", "true")
				.setAttribute("CollaborativeWork", "false").setAttribute("FileName", electronicFile.fileName)
				.setAttribute("LastDocumentModification", electronicFile.document.lastModification + "")
				.setAttribute("Complete", isComplete(electronicFile) + "").setAttribute("ServerLength", electronicFile.content.length + "")
				.setAttribute("Version", electronicFile.version).setAttribute("LastVersion", lastVersion.version)
				.setAttribute("LastVersionServerLength", lastVersion.content.length + "")
				.setAttribute("LastVersionElectronicFileID", lastVersion.id + "").setAttribute("LastVersionFileName", lastVersion.fileName);
		setDocumentProperties(element, electronicFile.document, user);
		return element;
	}

	/**
	 * The properties that a document and a borrowed document summary share.
	 */
	private void setDocumentProperties(Element element, StoredDocument document, String user) {
		String borrowedState = document.borrower == null ? "NOT_BORROWED"
				: document.borrower.equals(user) ? "BORROWED_BY_USER" : "BORROWED_BY_OTHER_USER";
		element.setAttribute("DocumentID", document.id + "").setAttribute("DocumentTitle", document.title)
				.setAttribute("BorrowedState", borrowedState).setAttribute("BorrowedDate", document.borrowedDate + "");
	}

	private boolean isComplete(ElectronicFile electronicFile) {
		return System.currentTimeMillis() - electronicFile.received >= saveDelay;
	}

	private ElectronicFile getElectronicFile(Map<String, String> parameters) throws ServiceException {
		ElectronicFile electronicFile = electronicFiles.get(Long.valueOf(parameters.get("id")));
		if (electronicFile == null) {
			throw new ServiceException("UNKNOWN_ELECTRONIC_FILE");
		}
		return electronicFile;
	}

	/**
	 * Reads the multipart body: the part "parameters" is an XML file of parameters, the others are
	 * files kept under their part names.
	 */
	private void readRequest(HttpExchange exchange, Map<String, String> parameters, Map<String, BodyPart> files)
			throws IOException, MessagingException, JDOMException {
		byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
		MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(body, exchange.getRequestHeaders().getFirst("Content-Type")));
		for (int i = 0; i < multipart.getCount(); i++) {
			BodyPart part = multipart.getBodyPart(i);
			String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
			if (name.equals("parameters")) {
				Document document = new SAXBuilder().build(part.getInputStream());
				for (Object child : document.getRootElement().getChildren()) {
					parameters.put(((Element) child).getName(), ((Element) child).getText());
				}
			} else {
				files.put(name, part);
			}
		}
	}

	private static List<String> split(String values) {
		return values.isEmpty() ? new ArrayList<String>() : Arrays.asList(values.split(","));
	}

	private static byte[] toBytes(Element root) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XMLOutputter().output(new Document(root), out);
		return out.toByteArray();
	}

	private static class StoredDocument {
		private long id;
		private String title;
		private String entryId;
		private String borrower;
		private Long borrowedDate;
		private long lastModification;
		/**
		 * Time of each user's latest borrow, for the list of the last borrowed documents.
		 */
		private Map<String, Long> lastBorrowDates = new LinkedHashMap<String, Long>();
		private List<ElectronicFile> versions = new ArrayList<ElectronicFile>();

		private ElectronicFile getLastVersion() {
			return versions.get(versions.size() - 1);
		}
	}

	private static class ElectronicFile {
		private long id;
		private StoredDocument document;
		private String version;
		private String fileName;
		private byte[] content;
		private long received;
	}

	private static class ServiceException extends Exception {
		private ServiceException(String code) {
			super(code);
		}
	}
}

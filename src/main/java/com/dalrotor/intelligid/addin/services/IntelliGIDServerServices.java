/*
 * Sends add-in requests to the server's web services and turns the answers into XML roots or raw
 * bytes. Each call builds its parameters in layers: asRequest adds the client version,
 * asUserRequest adds the user and the encoded lists, and asElectronicFileRequest adds the id.
 * executePost writes those parameters to a temporary XML file and posts it, together with any
 * attached files, as a multipart request. asXML or asBytes must then read the response, because
 * they release the connection. A server error root and every I/O or parse failure surface as
 * RuntimeException.
 */
package com.dalrotor.intelligid.addin.services;

import com.dalrotor.intelligid.addin.model.IntelliGIDServerInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Calls to the IntelliGID server web services.
 */
public class IntelliGIDServerServices {

	/**
	 * Path segment between the base address and the service name, as in base +
	 * "/webservices/borrowDocument".
	 */
	private static final String ADDIN_SERVICES = "webservices";

	/**
	 * Only a reference is kept, so the base address and user are read again on every request and
	 * later changes to this object affect later calls.
	 */
	private IntelliGIDServerInfo serverInfo;

	/**
	 * Sent as addinVersion with every request through asRequest.
	 */
	private static final String CLIENT_VERSION = "2.0.3.1";

	public IntelliGIDServerServices(IntelliGIDServerInfo serverInfo) {
		super();
		this.serverInfo = serverInfo;
	}

	/**
	 * Borrow and return processes
	 * 
	 * @param listenedDocumentsID 
	 * @param listenedDocumentSummariesIDs 
	 * @param supportedExtensions 
	 * @param wantConfigurationValues 
	 * @param id
	 */
	protected Element borrow(Map<Long, Long> listenedDocumentsID, Map<Long, Long> listenedDocumentSummariesIDs, 
			List<String> supportedExtensions, boolean wantConfigurationValues, Long id) {
		// The Long id is unboxed into asElectronicFileRequest's long parameter, so a null id
		// throws NullPointerException here.
		Map<String, String> parameters = asElectronicFileRequest(listenedDocumentsID, listenedDocumentSummariesIDs, supportedExtensions, wantConfigurationValues, id);
		PostMethod response = executePost(ADDIN_SERVICES, "borrowDocument", parameters);
		return asXML(response);
	}

	/**
	 * Return as work version.
	 * 
	 * @param listenedDocumentsID 
	 * @param listenedDocumentSummariesIDs 
	 * @param supportedExtensions 
	 * @param wantConfigurationValues 
	 * @param id
	 * @param file
	 */
	protected Element returnAsWorkVersion(Map<Long, Long> listenedDocumentsID, Map<Long, Long> listenedDocumentSummariesIDs, 
			List<String> supportedExtensions, boolean wantConfigurationValues, Long id, File file) {
		Map<String, String> parameters = asElectronicFileRequest(listenedDocumentsID, listenedDocumentSummariesIDs, supportedExtensions, wantConfigurationValues, id);
		// The only difference from returnAsFinalVersion is this flag. Both post the file under the
		// part name "file" to returnDocument.
		parameters.put("finalise", "false");
		Map<String, File> files = new HashMap<String, File>();
		files.put("file", file);
		PostMethod response = executePost(ADDIN_SERVICES, "returnDocument", parameters, files);
		return asXML(response);	
	}

	/**
	 * Return as final version.
	 * 
	 * @param listenedDocumentsID 
	 * @param listenedDocumentSummariesIDs 
	 * @param supportedExtensions 
	 * @param wantConfigurationValues 
	 * @param id
	 * @param file
	 */
	protected Element returnAsFinalVersion(Map<Long, Long> listenedDocumentsID, Map<Long, Long> listenedDocumentSummariesIDs, 
			List<String> supportedExtensions, boolean wantConfigurationValues, Long id, File file) {
		Map<String, String> parameters = asElectronicFileRequest(listenedDocumentsID, listenedDocumentSummariesIDs, supportedExtensions, wantConfigurationValues, id);
		parameters.put("finalise", "true");
		Map<String, File> files = new HashMap<String, File>();
		files.put("file", file);
		PostMethod response = executePost(ADDIN_SERVICES, "returnDocument", parameters, files);
		return asXML(response);
	}
	
	protected Element save(Map<Long, Long> listenedDocumentsID, Map<Long, Long> listenedDocumentSummariesIDs, 
			List<String> supportedExtensions, boolean wantConfigurationValues, Long id, String emplacementAvantAjout, File file) {
		// Unlike the return methods, the id is optional here, so the user-level parameters are
		// built first and id is added only when it is present.
		Map<String, String> parameters = asUserRequest(listenedDocumentsID, listenedDocumentSummariesIDs, supportedExtensions, wantConfigurationValues);
		if (id != null) {
			parameters.put("id", id + "");
		}
		if (emplacementAvantAjout != null) {
			parameters.put("emplacementAvantAjout", emplacementAvantAjout);
		}
		Map<String, File> files = new HashMap<String, File>();
		files.put("file", file);
		// The same map later gains the "parameters" part inside executePost, so the request
		// carries two file parts.
		PostMethod response = executePost(ADDIN_SERVICES, "saveDocument", parameters, files);
		return asXML(response);
	}

	protected Element saveEmail(String entryID, File file) {
		Map<String, String> parameters = asUserRequest(null, null, null, false);
		// The string concatenation turns a null entryID into the text "null" rather than leaving
		// the value out.
		parameters.put("entryID", entryID + "");
		// The extension is taken from the absolute path and lowercased, so "Mail.MSG" is sent as
		// "msg".
		parameters.put("extension", FilenameUtils.getExtension(file.getAbsolutePath()).toLowerCase());
		Map<String, File> files = new HashMap<String, File>();
		files.put("file", file);
		PostMethod response = executePost(ADDIN_SERVICES, "saveDocument", parameters, files);
		return asXML(response);
	}

	public void cancelSave(long electronicFileId) {
		Map<String, String> parameters = asElectronicFileRequest(null, null, null, false, electronicFileId);
		PostMethod response = executePost(ADDIN_SERVICES, "cancelSaveDocument", parameters);
		// The parsed root is discarded; parsing still runs so that a server error root raises an
		// exception.
		asXML(response);
	}

	protected void getFile(long electronicFileId, OutputStream out) {

		Map<String, String> parameters = asElectronicFileRequest(null, null, null, false, electronicFileId);

		PostMethod response = executePost(ADDIN_SERVICES, "getFile", parameters);
		// The whole file is held in memory before it is copied to the caller's stream.
		byte[] bytes = asBytes(response);
		InputStream in = new BufferedInputStream(new ByteArrayInputStream(bytes));
		// Because the wrapper is closed in the finally block, the caller's stream is closed as
		// well once the copy ends or fails.
		out = new BufferedOutputStream(out);
		try {
			IOUtils.copy(in, out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * @param entryId
	 */
	protected Element getDocumentWithEntryId(String entryId) {
		Map<String, String> parameters = asUserRequest(null, null, null, false);
		parameters.put("entryID", entryId);
		PostMethod response = executePost(ADDIN_SERVICES, "getDocumentIDForEntryID", parameters);
		return asXML(response);
	}

	/**
	 * 
	 * @param listenedDocumentsID 
	 * @param listenedDocumentSummariesIDs 
	 * @param supportedExtensions 
	 * @param wantConfigurationValues 
	 */
	protected Element update(Map<Long, Long> listenedDocumentsID, Map<Long, Long> listenedDocumentSummariesIDs, 
			List<String> supportedExtensions, boolean wantConfigurationValues) {
		List<String> lowerUpperSupportedExtensions = null;
		if (supportedExtensions != null) {
			lowerUpperSupportedExtensions = new ArrayList<String>();
			for (String ext : supportedExtensions) {
				// Each extension is sent in both cases, so ["Doc"] becomes "doc,DOC". A null list
				// stays null and is encoded as an empty string.
				lowerUpperSupportedExtensions.add(ext.toLowerCase());
				lowerUpperSupportedExtensions.add(ext.toUpperCase());
			}
		}
		Map<String, String> parameters = asUserRequest(listenedDocumentsID, listenedDocumentSummariesIDs, lowerUpperSupportedExtensions, wantConfigurationValues);
		PostMethod response = executePost(ADDIN_SERVICES, "refresh", parameters);
		return asXML(response);
	}

	protected Map<String, String> asElectronicFileRequest(Map<Long, Long> listenedDocumentsID, Map<Long, Long> listenedDocumentSummariesIDs,
			List<String> supportedExtensions, boolean wantConfigurationValues, long id) {
		// The id is always present at this level, written as decimal text.
		Map<String, String> parameters = asUserRequest(listenedDocumentsID, listenedDocumentSummariesIDs, supportedExtensions, wantConfigurationValues);
		parameters.put("id", id + "");
		return parameters;
	}

	protected Map<String, String> asUserRequest(Map<Long, Long> listenedDocumentsID, Map<Long, Long> listenedDocumentSummariesIDs,
			List<String> supportedExtensions, boolean wantConfigurationValues) {
		Map<String, String> parameters = asRequest();
		// Maps are encoded as comma-separated key:value pairs, and a null map becomes an empty
		// string.
		parameters.put("listenedDocumentsIDs", mapToString(listenedDocumentsID));
		parameters.put("listenedDocumentSummariesIDs", mapToString(listenedDocumentSummariesIDs));
		parameters.put("supportedExtensions", listToString(supportedExtensions));
		parameters.put("username", serverInfo.getUser());
		parameters.put("wantConfigurationValues", wantConfigurationValues + "");
		return parameters;
	}
	
	protected Map<String, String> asRequest() {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("addinVersion", CLIENT_VERSION);
		return parameters;
	}

	
	/**
	 * Joins the values' string forms with commas, so ["pdf","doc"] becomes "pdf,doc". Both a null
	 * list and an empty list give "".
	 */
	protected <V> String listToString(List<V> values) {
		if (values == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (V value : values) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(value);
		}
		return sb.toString();
	}
	
	/**
	 * The pair order follows the map's iteration order, which a HashMap does not fix: {12=3, 15=4}
	 * can be sent as "12:3,15:4" or "15:4,12:3".
	 */
	protected <K, V> String mapToString(Map<K, V> values) {
		if (values == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<K, V> value : values.entrySet()) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(value.getKey() + ":" + value.getValue());
		}
		return sb.toString();
	}
	
	/**
	 * Parses the whole body as XML and returns its root once throwResponseException has found no
	 * error. A body that is not XML becomes a RuntimeException that wraps the JDOMException.
	 */
	protected Element asXML(PostMethod response) {
		Reader reader = null;
		try {
			String responseBody = response.getResponseBodyAsString();
			// Every response body is echoed to standard output before it is parsed.
			System.out.println(responseBody);
			reader = new BufferedReader(new StringReader(responseBody));
			SAXBuilder builder = new SAXBuilder();
			// No external entities in server responses
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = builder.build(reader);
			Element rootElement = document.getRootElement();
			throwResponseException(rootElement);
			return rootElement;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (JDOMException e) {
			throw new RuntimeException(e);
		} finally {
			// The connection is released on every path, so the response body cannot be read again
			// after this method returns.
			response.releaseConnection();
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only a root named "error" throws. If the root has an exceptionClass, the message joins the
	 * class, the message and the stack text. Otherwise the code attribute alone becomes the
	 * message.
	 */
	private void throwResponseException(Element rootElement) {
		if (rootElement.getName().equals("error")) {
			String exceptionClass = rootElement.getAttributeValue("exceptionClass");
			if (exceptionClass != null) {
				String message = rootElement.getAttributeValue("message");
				// Strips any literal stackElement markers left in the text value of the stack
				// child.
				String stack = rootElement.getChild("stack").getValue().replace("<stackElement>", "").replace("</stackElement>", "");
				throw new RuntimeException(exceptionClass + " : " + message + "\n" + stack);
			} else {
				String errorCode = rootElement.getAttributeValue("code");
				throw new RuntimeException(errorCode);
			}
		}
	}
	
	/**
	 * A body that does not parse as XML is taken as file content if the status is 200 OK, else
	 * the status line is thrown. One that parses is checked for an error root. If it is not an
	 * error, its bytes are still returned.
	 */
	protected byte[] asBytes(PostMethod response) {
		// Stays null when the body is not XML and the status is 200, which lets the raw body
		// through as file content.
		Element rootElement = null;
		Reader reader = null;
		try {
			String responseBody = response.getResponseBodyAsString();
			reader = new BufferedReader(new StringReader(responseBody));
			SAXBuilder builder = new SAXBuilder();
			// No external entities in server responses
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = builder.build(reader);
			rootElement = document.getRootElement();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (JDOMException e) {
			// Not an XML answer: the body is the file content, unless the status is an error
			if (response.getStatusCode() != HttpStatus.SC_OK) {
				throw new RuntimeException(response.getStatusLine().toString());
			}
		} finally {
			response.releaseConnection();
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Runs after the connection has been released and only on a body that parsed, so an error
		// root still throws.
		if (rootElement != null) {
			throwResponseException(rootElement);
		}
		try {
			// The body read as a string above is kept, and is returned as bytes.
			return response.getResponseBody();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * With no attachments, the parameters file is the only part that is posted.
	 */
	protected PostMethod executePost(String servicesDir, String service, Map<String, String> parameters) {
		return executePost(servicesDir, service, parameters, new HashMap<String, File>());
	}

	protected PostMethod executePost(String servicesDir, String service, Map<String, String> parameters, Map<String, File> files) {
		File tempParameterFile = null;
		Writer documentWriter = null;
		try {
			// The suffix has no leading dot, so the temporary name ends in "xml" directly after
			// the generated digits.
			tempParameterFile = File.createTempFile("parameter", "xml");
			documentWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempParameterFile), "UTF-8"));
			Document doc = new Document();
			Element parametersElement = new Element("parameters");
			doc.setRootElement(parametersElement);
			for (Map.Entry<String, String> parameter : parameters.entrySet()) {
				// Each parameter key becomes an element name, so keys must be legal XML names; the
				// value is stored as the element's text.
				Element parameterElement = new Element(parameter.getKey());
				parameterElement.setText(parameter.getValue());
				parametersElement.addContent(parameterElement);
			}
			Format format = Format.getPrettyFormat();
			XMLOutputter outputter = new XMLOutputter(format);      
			outputter.output(doc, documentWriter);
			// Adds an entry to the caller's map. A caller file stored under the key "parameters"
			// would be replaced.
			files.put("parameters", tempParameterFile);
			// The post completes before the finally block deletes the temporary file, so the file
			// still exists while it is sent.
			return executePostWithAttachements(servicesDir, service, files);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (documentWriter != null) {
				try {
					documentWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The temporary file is deleted whether the post succeeds or fails.
			if (tempParameterFile != null) {
				tempParameterFile.delete();
			}
		}
	}

	private PostMethod executePostWithAttachements(String servicesDir, String service, Map<String, File> files) {
		// Builds the address as base + "/" + directory + "/" + service, for example base +
		// "/webservices/refresh".
		String query = serverInfo.getIntelligidUrl() + "/" + servicesDir + "/" + service;
		PostMethod method = new PostMethod(query);
		// One file part is made per map entry, named by the entry's key.
		Part[] parts = new Part[files.size()];
		int i = 0;
		for (Map.Entry<String, File> entry : files.entrySet()) {
			FilePart filePart;
			try {
				filePart = new FilePart(entry.getKey(), entry.getValue());
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
			parts[i++] = filePart;
		}
		MultipartRequestEntity request = new MultipartRequestEntity(parts , method.getParams());
		method.setRequestEntity(request);

		// A new client is created for each call. The method is returned with its connection still
		// open, so the caller must pass it to asXML or asBytes.
		HttpClient httpclient = new HttpClient();
		try {
			// Error statuses do not throw here. Only transport failures do; bad statuses show up
			// when the body is parsed.
			httpclient.executeMethod(method);
			return method;
		} catch (HttpException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}

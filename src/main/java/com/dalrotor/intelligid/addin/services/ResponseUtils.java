/*
 * Copies values from JDOM response elements onto DocumentDetail and DocumentSummary objects. Each
 * toX method builds a fresh object and hands it to the matching updateX method, which overwrites
 * its fields in place. Every field is read through PropertiesElement. It takes a named value from
 * the trimmed text of a single child element, or from an attribute when there is no such child,
 * and treats blank text or the literal text null as absent. It then converts the value to Boolean,
 * Integer, Long, Date or an enum, and the required variants throw a RuntimeException when the
 * value is absent.
 */
package com.dalrotor.intelligid.addin.services;

import com.dalrotor.intelligid.addin.model.DocumentDetail;
import com.dalrotor.intelligid.addin.model.DocumentSummary;
import com.dalrotor.intelligid.addin.model.enums.BorrowState;
import com.dalrotor.intelligid.addin.model.enums.SaveState;
import com.dalrotor.intelligid.addin.utils.EnumUtils;

import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class ResponseUtils {

	/**
	 * Fresh object, so the else branch of updateDocument only sets defaults and has nothing stale
	 * to clear.
	 */
	public static DocumentDetail toDocument(Element element) {
		DocumentDetail document = new DocumentDetail();
		updateDocument(document, element);
		return document;
	}
	
	/**
	 * The id and both permission flags are required and are read first, because the read flag
	 * decides whether any other property is read at all.
	 */
	public static void updateDocument(DocumentDetail object, Element element) {		
		PropertiesElement properties = new PropertiesElement(element);
		object.setDocumentId(properties.getRequiredLong("DocumentID"));
		object.setReadPermissions(properties.getRequiredBoolean("ReadPermissions"));
		object.setWritePermissions(properties.getRequiredBoolean("WritePermissions"));
		if(object.isReadPermissions()) {
			object.setBorrowedState(properties.getEnum("BorrowedState", BorrowState.class));
			object.setBorrowedDate(properties.getDate("BorrowedDate"));
			object.setCollaborativeWork(properties.getBoolean("CollaborativeWork", false));
			object.setDocumentTitle(properties.getString("DocumentTitle"));
			object.setFileName(properties.getString("FileName"));
			object.setLastDocumentModification(properties.getDate("LastDocumentModification"));
			// Complete is required only when the document is readable; an absent Complete throws,
			// "true" gives SAVED and "false" gives SAVE_IN_PROGRESS.
			object.setSaveState(properties.getRequiredBoolean("Complete") ? SaveState.SAVED : SaveState.SAVE_IN_PROGRESS);
			object.setServerLength(properties.getLong("ServerLength"));
			object.setVersion(properties.getString("Version"));
			object.setLastVersion(properties.getString("LastVersion"));
			object.setLastVersionServerLength(properties.getLong("LastVersionServerLength"));
			object.setLastVersionElectronicFileID(properties.getLong("LastVersionElectronicFileID"));
			object.setLastVersionFileName(properties.getString("LastVersionFileName"));
		}
		else {
			// Without read permission every other field is reset, so a reused object keeps nothing
			// from an earlier readable response.
			object.setBorrowedState(null);
			object.setBorrowedDate(null);
			object.setCollaborativeWork(false);
			object.setDocumentTitle(null);
			object.setFileName(null);
			object.setLastDocumentModification(null);
			// An unreadable document is reported as SAVED with zero lengths and ids, whatever the
			// response holds.
			object.setSaveState(SaveState.SAVED);
			object.setServerLength(0L);
			object.setVersion(null);
			object.setLastVersion(null);
			object.setLastVersionServerLength(0L);
			object.setLastVersionElectronicFileID(0L);
			object.setLastVersionFileName(null);
		}
	}

	
	public static DocumentSummary toDocumentSummary(Element element) {
		DocumentSummary summary = new DocumentSummary();
		updateDocumentSummary(summary, element);
		return summary;
	}
	
	/**
	 * Only the two ids are required; every other summary field becomes null when the response
	 * lacks it.
	 */
	public static void updateDocumentSummary(DocumentSummary object, Element element) {
		PropertiesElement properties = new PropertiesElement(element);
		object.setElectronicFileId(properties.getRequiredLong("ElectronicFileID"));
		object.setDocumentId(properties.getRequiredLong("DocumentID"));
		object.setBorrowedState(properties.getEnum("BorrowedState", BorrowState.class));
		object.setBorrowedDate(properties.getDate("BorrowedDate"));		
		object.setDocumentTitle(properties.getString("DocumentTitle"));
		object.setFileName(properties.getString("FileName"));
		object.setVersion(properties.getString("Version"));
	}
	
	/**
	 * Keeps a reference to the wrapped element and reads it again on each call; it holds no parsed
	 * cache.
	 */
	public static class PropertiesElement {
		
		private Element element;

		public PropertiesElement(Element element) {
			this.element = element;
		}
		
		// Reads the value from a child element, or from an attribute when no such child exists
		public String getString(String parameter) {			
			List<Element> parameterElement = element.getChildren(parameter);
			// With no child of that name, the attribute is the fallback; a child, when present,
			// always wins over an attribute of the same name.
			if (parameterElement.size() == 0) {
				String attributeValue = element.getAttributeValue(parameter);
				if(attributeValue == null){
					return null;
				}
				else{
					attributeValue = attributeValue.trim();
					// The attribute is trimmed first, so " null " and "   " both count as absent
					// and return null.
					if(attributeValue.isEmpty() || attributeValue.equals("null")){
						return null;
					}
					else{
						return attributeValue;
					}
				}
			}
			else if (parameterElement.size() > 1) {
				// Two or more children with the same name are rejected rather than picking one.
				throw new RuntimeException("Does not support multiple values for parameter " + parameter);
			}
			Element singleElement = parameterElement.get(0);
			String value = singleElement.getTextTrim();
			if(value.isEmpty() || value.equals("null")) {
				return null;
			}
			else {
				return value;
			}
		}
		
		public String getRequiredString(String parameter) {
			String value = getString(parameter);
			validateNotNull(value, parameter);
			return value;
		}
		
		/**
		 * The possibly null string goes to EnumUtils unchanged, so how an absent or unknown name
		 * maps to a constant is decided there.
		 */
		public <T extends Enum<?>> T getEnum(String parameter, Class<T> enumClass) {
			String value = getString(parameter);
			@SuppressWarnings("unchecked")
			T enumValue = (T) EnumUtils.getValue(enumClass, value);
			return enumValue;
		}
		
		public Boolean getBoolean(String parameter) {
			String value = getString(parameter);
			try {
				// Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1"
				// become false rather than an error.
				return value == null ? null : Boolean.valueOf(value);
			} catch(Exception e) {
				throw new RuntimeException("Value '" + value + "' of parameter '" + parameter + "' cannot be converted to boolean");
			}
		}
		
		/**
		 * The default is used only when the value is absent; a present value that is not "true"
		 * still yields false.
		 */
		public boolean getBoolean(String parameter, boolean defaultValue) {
			Boolean value = getBoolean(parameter);
			return value == null ? defaultValue : value.booleanValue();
		}
		
		public boolean getRequiredBoolean(String parameter) {
			Boolean value = getBoolean(parameter);
			validateNotNull(value, parameter);
			return value;
		}
		
		public Integer getInteger(String parameter) {
			String value = getString(parameter);
			try {
				// A value such as "12.5" or "abc" makes Integer.valueOf throw, and the exception
				// is replaced by one that names the parameter and its value.
				return value == null ? null : Integer.valueOf(value);
			} catch(Exception e) {
				throw new RuntimeException("Value '" + value + "' of parameter '" + parameter + "' cannot be converted to integer");
			}
		}
		
		public int getInteger(String parameter, int defaultValue) {
			Integer value = getInteger(parameter);
			return value == null ? defaultValue : value.intValue();
		}
		
		public int getRequiredInteger(String parameter) {
			Integer value = getInteger(parameter);
			validateNotNull(value, parameter);
			return value;
		}
		
		public Long getLong(String parameter) {
			String value = getString(parameter);
			try {
				// Values beyond the long range, such as "9223372036854775808", fail here just like
				// non-numeric text.
				return value == null ? null : Long.valueOf(value);
			} catch(Exception e) {
				throw new RuntimeException("Value '" + value + "' of parameter '" + parameter + "' cannot be converted to long");
			}
		}
		
		public long getLong(String parameter, long defaultValue) {
			Long value = getLong(parameter);
			return value == null ? defaultValue : value.longValue();
		}
		
		public long getRequiredLong(String parameter) {
			Long value = getLong(parameter);
			validateNotNull(value, parameter);
			return value;
		}
		
		/**
		 * The long is taken as milliseconds since the Unix epoch, so "0" gives the epoch instant.
		 */
		public Date getRequiredDate(String parameter) {
			Long value = getRequiredLong(parameter);
			validateNotNull(value, parameter);
			return new Date(value.longValue());
		}
		
		/**
		 * An absent value gives a null Date rather than the epoch.
		 */
		public Date getDate(String parameter) {
			Long value = getLong(parameter);
			return value == null ? null : new Date(value.longValue());
		}
		
		/**
		 * Shared by every required getter; the message names the missing parameter.
		 */
		private static <V> void validateNotNull(V value, String parameter) {
			if(value == null){
				throw new RuntimeException("Parameter '" + parameter + "' is missing in response");
			}
		}
		
	}
}

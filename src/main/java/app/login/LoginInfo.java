/*
 * Builds a serializable login record into an XML document with a loginInformation root holding
 * version, loginMode and loginData children.
 */
package app.login;

import app.log.FileLog;
import app.log.TextEncryption;
import app.model.LoginMethod;

import java.io.Serializable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class LoginInfo implements Serializable {
	public Integer version;
	public LoginMethod loginMode;
	public String userName,password,sessionToken,openIdToken;
	
	public final Document buildLoginXml() {
		String data;
		Element element;
		try {
			Document ret = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

			// OpenId logins send only the token; other modes send the user name and the encrypted
			// password joined by ";".
			if (loginMode == LoginMethod.OpenId) {
				data = openIdToken;
			} else {
				/**
				 *  encrypt password
				 */
				data = userName + ";" + TextEncryption.encrypt(password, true);
			}
			/** 
			 * construct document
			 */
			element = ret.createElement("loginInformation");
			// A null version or loginMode throws here, which the catch below logs before returning
			// null.
			appendElement(ret, element, "version", version.toString());
			appendElement(ret, element, "loginMode", loginMode.toString());
			appendElement(ret, element, "loginData", data);
			ret.appendChild(element);
			
			return ret;
		} catch (Exception exc) {
			// Any failure is logged, and callers receive null instead of a document.
			FileLog.error("LoginInfo", exc.toString());
		}
		return null;
	}

	public static void appendElement(Document doc, Element object, String property, String value) {
		Node appended;

		appended = doc.createElement(property);
		// Null or empty values still add the child, but leave it with no text.
		if (value != null && !value.isEmpty()) {
			appended.setTextContent(value);
		}
		object.appendChild(appended);
	}
}

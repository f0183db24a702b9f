/*
 * Builds a server description from the handshake reply: a reconnection id, a parsed four-part
 * version with a status, and feature flags. The constructor searches the whole owner document of
 * the given element by tag name, not only that element's children, so the first matching tag
 * anywhere in the reply is used. The status becomes OBSOLETE when the server version is older than
 * 4.5.0.0.
 */
package https;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ServerInfo {
    public final ServerVersion serverVersion;
    public final String reconnectionId;
    public final SupportedFeatures supportedFeatures;

    public ServerInfo(Element ele) {
        Document doc = ele.getOwnerDocument();
        // Both the reconnectionId and version tags must be present, because item(0) returns null
        // for a missing tag and getTextContent would then throw.
        this.reconnectionId = doc.getElementsByTagName("reconnectionId").item(0).getTextContent();
        String version = doc.getElementsByTagName("version").item(0).getTextContent();

        ServerVersion sv = new ServerVersion();
        sv.status = ServerVersion.UNKNOWN;
        if (version != null) {
            String[] verNums = version.split("\\.");
            // A version that does not have exactly four parts, such as "4.5.1", leaves every
            // number at 0 and the status UNKNOWN; a non-numeric part throws NumberFormatException.
            if (verNums.length == 4) {
                sv.major = Integer.parseInt(verNums[0]);
                sv.minor = Integer.parseInt(verNums[1]);
                sv.patch = Integer.parseInt(verNums[2]);
                sv.build = Integer.parseInt(verNums[3]);
                if (sv.compareVersion(4, 5) > 0) {
                    sv.status = ServerVersion.OBSOLETE;
                }
            }
        }
        serverVersion = sv;

        // Without a supportedFeatures tag, every flag keeps its default of false.
        if (doc.getElementsByTagName("supportedFeatures") == null || doc.getElementsByTagName("supportedFeatures").item(0) == null) {
            supportedFeatures = new SupportedFeatures();
        } else {
            Node n = doc.getElementsByTagName("supportedFeatures").item(0);
            SupportedFeatures sf = new SupportedFeatures();
            if (n.hasAttributes()) {
                if ((n.getAttributes().getNamedItem("encryptedFields") != null)) {
                    // Boolean.valueOf returns true only for the text "true" in any letter case, so
                    // any other attribute value gives false.
                    sf.encryptedFields = Boolean.valueOf(n.getAttributes().getNamedItem("encryptedFields").getNodeValue());
                }
                if ((n.getAttributes().getNamedItem("heartbeat") != null)) {
                    sf.heartbeat = Boolean.valueOf(n.getAttributes().getNamedItem("heartbeat").getNodeValue());
                }
                if ((n.getAttributes().getNamedItem("logging") != null)) {
                    sf.logging = Boolean.valueOf(n.getAttributes().getNamedItem("logging").getNodeValue());
                }
            }
            supportedFeatures = sf;
        }
    }

    @Override
    public String toString() {
        return "Server version: " + this.serverVersion + ", reconnectionID: " + this.reconnectionId + ", isResourceServerEnabled: " + false;
    }

}

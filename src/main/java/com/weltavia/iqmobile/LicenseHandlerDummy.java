/*
 * Builds and checks placeholder license information for the device. getDeviceInfo collects the
 * Android ID, build fields, a network address and the IQMobile coordinates into an XML DOM.
 * validate parses an XML string with SAX, compares its deviceId text with the device's Android ID,
 * and passes the outcome to send. encryptLicenseInfo and send are stubs: one returns an empty
 * string and the other returns its argument, so validate reports nothing to its caller. Both
 * getDeviceInfo and the comparison in validate take the content resolver from getContext, which
 * returns null.
 */
package com.weltavia.iqmobile;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.weltavia.InquestLogcatHandler.Log;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LicenseHandlerDummy {

	public static final String TAG = "LicenseHandlerDummy";

	/**
	 * GetIP address
	 * 
	 * @return the first non-loopback address found, or null
	 */
	public String getIPAddress() {
        // The break leaves only the inner loop, so each later interface with a non-loopback
        // address overwrites ip. The result is the first such address of the last matching
        // interface, or null if there is none or a SocketException occurs.
        String ip = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
					if (!address.isLoopbackAddress()) {
                        ip = address.getHostAddress();
						break;
					}
				}
			}
		} catch (SocketException ex) {
			Log.e(TAG, "SocketException", ex);
		}
		return ip;
	}

	/**
	 * Get Device info as a dummy license info
	 * 
	 * @throws ParserConfigurationException
	 */
	private String getDeviceInfo() throws ParserConfigurationException {
		
		// Get Device Id
        String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

		// manufacturer
        String manufacturer = Build.MANUFACTURER;

		// Product
        String product = Build.PRODUCT;

		// Device Name
		String deviceName = Build.MODEL;

		// Device IP
		String deviceIP = getIPAddress();

		// Device Latitude
        String deviceLatitude = IQMobile.LATITUDE;

		// Device Longitude
        String deviceLongitude = IQMobile.LONGITUDE;

		// Building xml dom
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

		// All seven values become child elements of a single root element, in a fixed order.
		Element rootElement = doc.createElement("root");
		doc.appendChild(rootElement);
		
		Element deviceIdXml = doc.createElement("deviceId");
		deviceIdXml.setTextContent(deviceId);
		rootElement.appendChild(deviceIdXml);
		
		// deviceVersion is filled with Build.MANUFACTURER, and deviceSoftwareVersion below with
		// Build.PRODUCT.
		Element deviceVersion = doc.createElement("deviceVersion");
		deviceVersion.setTextContent(manufacturer);
		rootElement.appendChild(deviceVersion);
		
		Element deviceSoftwareVersion  = doc.createElement("deviceSoftwareVersion");
		deviceSoftwareVersion.setTextContent(product);
		rootElement.appendChild(deviceSoftwareVersion);
		
		Element DeviceNameXml  = doc.createElement("deviceName");
		DeviceNameXml.setTextContent(deviceName);
		rootElement.appendChild(DeviceNameXml);
		
		Element networkIPXml  = doc.createElement("networkIP");
		networkIPXml.setTextContent(deviceIP);
		rootElement.appendChild(networkIPXml);
		
		Element latitude = doc.createElement("latitude");
		latitude.setTextContent(deviceLatitude);
		rootElement.appendChild(latitude);
		
		Element longitude = doc.createElement("longitude");
		longitude.setTextContent(deviceLongitude);
		rootElement.appendChild(longitude);
		
		return doc.getTextContent();
	}

	/**
	 * Placeholder for encrypting the license info
	 */
	public String encryptLicenseInfo() {
		return "";
	}

	/**
	 * Returns the given status
	 */
	public boolean send(boolean status) {
		// Echoes its argument; validate ignores the returned value.
		return status;
	}

	/**
	 * Parses the given XML and checks its deviceId against the id of this device
	 * 
	 * @throws IOException
	 * @throws SAXException
	 */
	public void validate(String xmlStr) throws SAXException, IOException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Keep external entities out of the parsed input where the parser supports it
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
        SAXParser saxParser = null;
		try {
			// Creation failures are logged rather than thrown, leaving saxParser null.
			saxParser = factory.newSAXParser();
		} catch (ParserConfigurationException ex) {
			Log.e(TAG, "ParserConfigurationException", ex);
		} catch (SAXException ex) {
			Log.e(TAG, "SAXException", ex);
		}

        DefaultHandler handler = new DefaultHandler() {

			// Marks that the next character data belongs to a deviceId element; startElement
			// matches that tag ignoring case.
			boolean name = false;
            // Text of the most recently captured deviceId chunk.
            String deviceId;
			public void startElement(String uri, 
                    String localName, String qName, Attributes attributes) throws SAXException {
				if (qName.equalsIgnoreCase("deviceId")) {
					name = true;
				}
			}

			// Runs for every chunk of character data, not only inside deviceId. Each call compares
			// the last captured deviceId with the Android ID, ignoring case, then clears name, so
			// only the first chunk after a deviceId start tag is kept.
			public void characters(char ch[], int start, int length) throws SAXException {
				if (name) {
                    deviceId = new String(ch, start, length);
				}
                if (deviceId.equalsIgnoreCase(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID))) {
					send(true);
				} else {
					send(false);
				}
				name = false;
			}

		};

        // The XML text is wrapped in a StringReader, so the parser reads it from memory.
        InputSource is = new InputSource(new StringReader(xmlStr));
		
		// Parse and read errors propagate to the caller as SAXException or IOException.
		saxParser.parse(is, handler);
		
	}

    /**
     * Temp context
     */
    private Context getContext(){
        return null;
    }
	
}

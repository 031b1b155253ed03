/*
 * Deletes a folder and everything under it on an Alfresco server through the CMIS 1.1 AtomPub
 * binding, run as a Bonita process connector. executeConnector turns the folder path into an id,
 * walks the children recursively to fill the shared file and folder lists, deletes every collected
 * item, and finally deletes the root folder. The lists and id fields are instance state filled by
 * the walk, so the four steps must run in that order. Any failing step prints its stack trace and
 * rethrows a RuntimeException carrying only the original message.
 */
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.ow2.bonita.connector.core.ConnectorError;
import org.ow2.bonita.connector.core.ProcessConnector;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Delete_object_with_children extends ProcessConnector {

	// Working state
	private List<String> total_list =new ArrayList<String>();
	private List<String> folder_list =new ArrayList<String>();
	private List<String> file_list =new ArrayList<String>();
	private String object_uuid;
	private String root_folder_uuid;
	/**
	 * Prefix stripped from ids that contain "workspace", leaving the bare node id used in later
	 * request URLs.
	 */
	private String remove ="workspace://SpacesStore/";
		
	// Input parameters
	private String alfresco_password;
	private String alfresco_host;
	private String alfresco_username;
	private String alfresco_port;
	private String folder_path;
	

	// custom methods
	
	private String getObjectUUID(String object_path){

		DefaultHttpClient client = new DefaultHttpClient();

		try {

			String creds= alfresco_username + ":" + alfresco_password;
			String urlStr ="http://"+  alfresco_host+( alfresco_port != null ? ( ":" +alfresco_port) : "") + "/alfresco/api/-default-/public/cmis/versions/1.1/atom/path?path="+ URLEncoder.encode(object_path, "UTF-8");
		
			HttpGet http_get = new HttpGet(urlStr);
			String contentType ="application/atom+xml;type=entry;charset=UTF-8";
			http_get.setHeader("Content-type",contentType);
			// Basic auth: Base64 of "username:password" taken from platform-default bytes, trimmed
			// of surrounding whitespace.
			http_get.setHeader("Authorization","Basic " + Base64.encodeBase64String(creds.getBytes()).trim());
			
			HttpResponse response = client.execute(http_get);

			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			// reject DOCTYPE declarations to block external entities
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db=dbf.newDocumentBuilder();
			// The body is read as UTF-8 and parsed again from UTF-8 bytes below.
			String responseXml = new String (EntityUtils.toString(response.getEntity(),"utf-8").getBytes("utf-8"));

			Document doc = db.parse(new InputSource(new ByteArrayInputStream(responseXml.getBytes("utf-8"))));
			doc.getDocumentElement().normalize();
			
			NodeList nList = doc.getElementsByTagName("atom:entry");
			Node node = nList.item(0);
			Element eElement = (Element) node;
			NodeList idList = eElement.getElementsByTagName("cmis:propertyId");
			
			// The first cmis:propertyId of the first atom:entry is taken as the object's id; if
			// the response has no entry, the resulting NullPointerException reaches the catch and
			// becomes a RuntimeException.
			object_uuid= idList.item(0).getTextContent();
			if(object_uuid.contains("workspace")){
				object_uuid = object_uuid.replace(remove, "").trim();
			}
			System.out.println("object uuid is : " + object_uuid);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			client.getConnectionManager().shutdown();
		}
		// The id is both stored in the field and returned.
		return object_uuid;

	}
	
	private void Connect2Object(String object_uuid){
		
		DefaultHttpClient client = new DefaultHttpClient();

		try {
			String creds= alfresco_username + ":" + alfresco_password;
			// The id is appended unencoded, so it must already be valid in a query string.
			String urlStr =  "http://"+  alfresco_host+( alfresco_port != null ? ( ":" +alfresco_port) : "") + "/alfresco/api/-default-/public/cmis/versions/1.1/atom/children?id="+object_uuid;

			HttpGet http_get = new HttpGet(urlStr);
			String contentType ="application/atom+xml;type=entry;charset=UTF-8";
			http_get.setHeader("Authorization","Basic " + Base64.encodeBase64String(creds.getBytes()).trim());
			http_get.setHeader("Content-type",contentType);
			
			HttpResponse response = client.execute(http_get);

			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			// reject DOCTYPE declarations to block external entities
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db=dbf.newDocumentBuilder();
			String responseXml = new String (EntityUtils.toString(response.getEntity(),"utf-8").getBytes("utf-8"));

			Document doc = db.parse(new InputSource(new ByteArrayInputStream(responseXml.getBytes("utf-8"))));
			doc.getDocumentElement().normalize();
			
			ReadObject(doc);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			// when HttpClient instance is is no longer needed,
			// shut down the connection manager to ensure
			// immediate deallocation of all system resources
			client.getConnectionManager().shutdown();
		}

	}

	/**
	 * Classifies each entry by its first cmis:propertyId. Ids without "workspace" are recorded as
	 * folders and descended into at once through Connect2Object, so the walk is depth-first and a
	 * folder is always listed before any folder beneath it. Ids with "workspace" are recorded as
	 * files with the prefix stripped. Folder ids are stored as read, apart from trimming.
	 */
	private void ReadObject(Document document){

		NodeList nList = document.getElementsByTagName("atom:entry");

		for (int temp = 0; temp < nList.getLength(); temp++) {

			Node node = nList.item(temp);

			if (node.getNodeType() == Node.ELEMENT_NODE) {

				Element eElement = (Element) node;
				NodeList idList = eElement.getElementsByTagName("cmis:propertyId");
				
				if(!idList.item(0).getTextContent().contains("workspace")){
					System.out.println("FOLDER!!!!!!!");
					folder_list.add((idList.item(0).getTextContent()).trim());
					Connect2Object((idList.item(0).getTextContent()).trim());
				}
				else if (idList.item(0).getTextContent().contains("workspace")){
					System.out.println("FILE!!!!!!!");
					file_list.add(idList.item(0).getTextContent().replace(remove, "").trim());
				}
			}
		}
	}
	
	private void deleteObjectChildren(){
		// files first, then folders in reverse discovery order (deepest first)
		for (int i =0; i < (folder_list.size() + file_list.size()); i++){
			if (i >= file_list.size()){
				// Example: files [a, b] and folders [F1, F2] give total 4; i=0,1 take a, b; i=2
				// takes folder index 4-3=1 (F2); i=3 takes index 0 (F1). Reversing the depth-first
				// order puts deeper folders before their parents.
				total_list.add(folder_list.get((folder_list.size() + file_list.size()) - (i+1)));
			}else{
				total_list.add(file_list.get(i));
			}
		}
		// One client serves every delete and is shut down either in the catch or after the loop.
		DefaultHttpClient client = new DefaultHttpClient();
		String creds= alfresco_username + ":" + alfresco_password;
		
		for (String uuid : total_list){
			try{
				String urlStr =  "http://"+  alfresco_host+( alfresco_port != null ? ( ":" +alfresco_port) : "") + 
						"/alfresco/api/-default-/public/cmis/versions/1.1/atom/entry?id="+uuid;
				HttpDelete http_delete = new HttpDelete(urlStr); 
				
				String contentType ="application/atom+xml;type=entry;charset=UTF-8";
				http_delete.setHeader("Authorization","Basic " + Base64.encodeBase64String(creds.getBytes()).trim());
				http_delete.setHeader("Content-type",contentType);
				
				HttpResponse response = client.execute(http_delete);
				
				// Only 204 counts as success. Any other status stops the loop, and items already
				// deleted stay deleted.
				if (response.getStatusLine().getStatusCode() == 204){
					System.out.println(uuid + " -- deleted!!");
				}else{
					throw new RuntimeException(uuid + " not deleted: " + response.getStatusLine());
				}
				
			} catch (Exception e){
				e.printStackTrace();
				client.getConnectionManager().shutdown();
				throw new RuntimeException(e.getMessage());
			}
		}
		client.getConnectionManager().shutdown();
	}
	
	/**
	 * Runs last, after deleteObjectChildren has removed everything under the folder.
	 */
	private void deleteRootFolder(String object_uuid){
		DefaultHttpClient client = new DefaultHttpClient();
		String creds= alfresco_username + ":" + alfresco_password;
		
		try{
			String urlStr =  "http://"+  alfresco_host+( alfresco_port != null ? ( ":" +alfresco_port) : "") + 
					"/alfresco/api/-default-/public/cmis/versions/1.1/atom/entry?id="+object_uuid;
			HttpDelete http_delete = new HttpDelete(urlStr); 
			
			String contentType ="application/atom+xml;type=entry;charset=UTF-8";
			http_delete.setHeader("Authorization","Basic " + Base64.encodeBase64String(creds.getBytes()).trim());
			http_delete.setHeader("Content-type",contentType);
			
			HttpResponse response = client.execute(http_delete);
			
			if (response.getStatusLine().getStatusCode() == 204){
				System.out.println("Root folder deleted!!");
			}else{
				throw new RuntimeException("Root folder could not be deleted: " + response.getStatusLine());
			}
					
		} catch (Exception e){
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			client.getConnectionManager().shutdown();
		}
		
	}
	
	
	// parent methods

	@Override
	protected void executeConnector() throws Exception {
		
		// Order matters: the walk fills folder_list and file_list, the deletes read them, and the
		// root goes last.
		root_folder_uuid = getObjectUUID(folder_path);
		Connect2Object(root_folder_uuid);
		deleteObjectChildren();
		deleteRootFolder(root_folder_uuid);

	}

	@Override
	protected List<ConnectorError> validateValues() {
		return null;
	}

	public String getStatus() {
		return null;
	}
	// Setters
	
	
	
	public void setAlfresco_password(String alfresco_password) {
		this.alfresco_password = alfresco_password;
	}

	public void setAlfresco_host(String alfresco_host) {
		this.alfresco_host = alfresco_host;
	}

	public void setAlfresco_username(String alfresco_username) {
		this.alfresco_username = alfresco_username;
	}
	               
	

	/**
	 * When the port stays null, every URL omits it and uses the scheme's default port.
	 */
	public void setAlfresco_port(String alfresco_port) {
		this.alfresco_port = alfresco_port;
	}
	
	public void setFolder_path(String folder_path) {
		this.folder_path = folder_path;
	}
	
	

}

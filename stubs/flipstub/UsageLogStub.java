package flipstub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Stands in for the usage-log host (logs.example and logs.vendor.example, POST /datacollection/): keeps each
 * dataCollection document that is sent and answers 200 with an X-Request-Uuid header, or 400 when the body is not
 * a dataCollection document.
 */
public class UsageLogStub implements OutsideServices.Host
{
	private final List<String> payloads_ = new ArrayList<String>();

	public synchronized List<String> payloads()
	{
		return new ArrayList<String>(payloads_);
	}

	public synchronized boolean handle(Req req) throws IOException
	{
		if (!req.path_.startsWith("/datacollection"))
			return false;
		if (!req.method_.equals("POST"))
		{
			req.send(405, "text/plain", "POST only");
			return true;
		}
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(req.body_)).getDocumentElement();
			if (!root.getLocalName().equals("dataCollection") || root.getAttribute("dataType").isEmpty())
				throw new IOException("not a dataCollection document");
		}
		catch (Exception e)
		{
			req.send(400, "text/plain", "Invalid payload: " + e.getMessage());
			return true;
		}
		payloads_.add(new String(req.body_, StandardCharsets.UTF_8));
		req.ex_.getResponseHeaders().set("X-Request-Uuid", UUID.randomUUID().toString());
		req.send(200, "text/plain", "");
		return true;
	}
}

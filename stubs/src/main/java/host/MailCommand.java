/* Part of the stand-in host (Jira is not rebuilt): the runner's "mail" command, Jira's mail service handing one message to a handler. */
package host;

import com.atlassian.jira.service.util.handler.MessageHandler;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.w3c.dom.Element;

/**
 * {@code mail HANDLER_KEY FILE.eml [param=value ...]}: creates the descriptor's message-handler of
 * that key, calls init(params), then handleMessage(the message read from the file, a context);
 * prints the answer, what the handler created and what it reported.
 */
public final class MailCommand {

	private MailCommand() {
	}

	public static String run(Host host, Commands commands, String args) throws Exception {
		String[] words = args.trim().split("\\s+");
		if (words.length < 2) return "usage: mail HANDLER_KEY FILE.eml [param=value ...]";
		Element module = null;
		for (Element m : host.elements("message-handler")) {
			if (words[0].equals(m.getAttribute("key"))) module = m;
		}
		if (module == null) return "no such message handler: " + words[0];
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (int i = 2; i < words.length; i++) {
			String[] kv = words[i].split("=", 2);
			params.put(kv[0], kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		MimeMessage message;
		InputStream in = new FileInputStream(words[1]);
		try {
			message = new MimeMessage(Session.getInstance(new Properties()), in);
		} finally {
			in.close();
		}
		MessageHandler handler = (MessageHandler) host.create(host.loader.loadClass(module.getAttribute("class")));
		MailInServices.Context context = new MailInServices.Context(host.jira);
		handler.init(params, context.monitorService);
		boolean handled = handler.handleMessage(message, context.asService());
		if (!context.issues.isEmpty()) {
			MailInServices.thread(host.jira, message.getMessageID(), context.issues.get(context.issues.size() - 1));
		}
		StringBuilder out = new StringBuilder("handled: " + handled);
		for (String line : context.done) out.append('\n').append(line);
		for (String line : context.monitor.lines) out.append('\n').append(line);
		return out.toString();
	}
}

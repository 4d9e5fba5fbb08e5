/*
 * Stand-in for on:Core's console runner, the start of every unit: it creates a unit and runs it
 * as on:Core does, one command a line from standard input:
 *   set <uid> <value>   sets an input port (a Structure port reads the XML file at <value>)
 *   start | execute | stop   calls startUp, execute (then prints whether the unit fired) or shutDown
 *   sleep <ms>          waits; server messages arrive on their own thread
 *   outputs             prints each output port as "uid (name) = value"
 */
package com.fensabex.core;

import com.fensabex.core.workflow.model.Structure;
import com.fensabex.core.workflow.model.UnitPlugin;
import com.fensabex.core.workflow.model.Variable;
import com.fensabex.core.workflow.model.Workflow;
import com.fensabex.core.workflow.model.port.BooleanPort;
import com.fensabex.core.workflow.model.port.IntegerPort;
import com.fensabex.core.workflow.model.port.StringPort;
import com.fensabex.core.workflow.model.port.StructurePort;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UnitRunner {

	public static void main(String[] _args) throws Exception {
		UnitPlugin unit = (UnitPlugin) Class.forName(_args[0]).getDeclaredConstructor().newInstance();
		Workflow workflow = new Workflow();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split(" ", 3);
			try {
				switch (words[0]) {
				case "set":
					set(unit, words[1], (words.length > 2) ? words[2] : "");
					break;
				case "start":
					unit.startUp(workflow, 0);
					break;
				case "execute":
					unit.execute(workflow);
					System.out.println("fired: " + unit.takeOutputTrigger());
					break;
				case "stop":
					unit.shutDown(workflow);
					break;
				case "sleep":
					Thread.sleep(Long.parseLong(words[1]));
					break;
				case "outputs":
					for (Variable<?> port : unit.getOutputs()) {
						System.out.println(port.uid + " (" + port.name + ") = " + format(port.get()));
					}
					break;
				case "":
					break;
				default:
					System.out.println("error: unknown command: " + line);
				}
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		if (unit.isStartedUp()) {
			unit.shutDown(workflow);
		}
		System.exit(0);
	}

	private static void set(UnitPlugin _unit, String _uid, String _value) throws Exception {
		Variable<?> port = _unit.getInput(_uid);
		if (port instanceof IntegerPort) {
			((IntegerPort) port).set(Integer.valueOf(_value));
		} else if (port instanceof BooleanPort) {
			((BooleanPort) port).set(Boolean.valueOf(_value));
		} else if (port instanceof StructurePort) {
			((StructurePort) port).set(readStructure(new File(_value)));
		} else if (port instanceof StringPort) {
			((StringPort) port).set(_value);
		} else {
			System.out.println("error: no input port with uid " + _uid);
		}
	}

	/** Reads an XML file into a Structure that holds its root element; attributes are not carried. */
	public static Structure readStructure(File _file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(_file).getDocumentElement();
		Structure structure = new Structure();
		structure.addMember(root.getNodeName(), toValue(root));
		return structure;
	}

	/** An element with child elements becomes a Structure, repeated names a list; one with only text a string. */
	@SuppressWarnings("unchecked")
	private static Object toValue(Element _element) {
		Structure structure = new Structure();
		for (Node node = _element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				Object value = toValue((Element) node);
				Object earlier = structure.getMemberWithKey(node.getNodeName());
				if (earlier instanceof List) {
					((List<Object>) earlier).add(value);
				} else if (earlier != null) {
					structure.addMember(node.getNodeName(), new ArrayList<>(List.of(earlier, value)));
				} else {
					structure.addMember(node.getNodeName(), value);
				}
			}
		}
		return structure.isEmpty() ? _element.getTextContent() : structure;
	}

	private static String format(Object _value) {
		if (_value instanceof BufferedImage) {
			return ((BufferedImage) _value).getWidth() + " x " + ((BufferedImage) _value).getHeight();
		}
		if (_value instanceof Structure) {
			StringBuilder xml = new StringBuilder();
			for (Map.Entry<String, Object> member : ((Structure) _value).entrySet()) {
				appendXml(xml, member.getKey(), member.getValue(), "\n");
			}
			return xml.toString();
		}
		return String.valueOf(_value);
	}

	/** Prints a Structure as XML again, with lists as repeated elements. */
	private static void appendXml(StringBuilder _xml, String _key, Object _value, String _indent) {
		if (_value instanceof Collection) {
			for (Object item : (Collection<?>) _value) {
				appendXml(_xml, _key, item, _indent);
			}
			return;
		}
		_xml.append(_indent).append('<').append(_key).append('>');
		if (_value instanceof Structure) {
			for (Map.Entry<String, Object> member : ((Structure) _value).entrySet()) {
				appendXml(_xml, member.getKey(), member.getValue(), _indent + "  ");
			}
			_xml.append(_indent);
		} else {
			_xml.append(String.valueOf(_value).replace("&", "&amp;").replace("<", "&lt;"));
		}
		_xml.append("</").append(_key).append('>');
	}
}

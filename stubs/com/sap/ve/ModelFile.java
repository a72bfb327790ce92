package com.sap.ve;

import com.sap.ve.DVLTypes.DVLRESULT;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the 3D rendering library's file reader. The library is a renderer and is not
 * rebuilt: this stand-in reads a small plain-text model description of its own, the same format
 * for .vds and .cgm files, and DVLScene answers from what it read. Nothing is drawn.
 *
 * MODEL FORMAT
 *
 * UTF-8 text, one statement a line: a keyword, a space, then its values. Leading blanks are
 * ignored (indent as you like), and so are blank lines and lines starting with "#".
 *
 *   MODEL 1                          the first statement; another number gives WRONGVERSION
 *
 * File statements, before the first node, procedure or portfolio:
 *
 *   password <text>                  the file is encrypted: it loads only with this password,
 *                                    and gives no thumbnail without loading
 *   thumbnail <Base64 PNG>           the file's thumbnail (the documents grid, the load screen)
 *   locationPrefix <text>            prefix of the localized string keys of names; leave it out
 *                                    and names are shown as written
 *
 * The scene tree:
 *
 *   node <id> <parent id> <name>     a node; id a whole number 0 or above, unique; parent id
 *                                    "-" for a top-level node, else a node declared above;
 *                                    the name is the rest of the line
 *   rect <left> <top> <width> <height>
 *                                    where the node lies in view pixels, used only to find the
 *                                    node under a tap (the smallest rectangle holding the point,
 *                                    the later node on a tie); nodes without one can't be tapped
 *   meta <name> = <value>            a metadata pair; "meta <name>" alone is a section header
 *   veid <name> = <value>            a VEID pair; the name VEIDSource/VEIDType starts a group,
 *                                    for example "veid VEIDSource/VEIDType = ERP/MATERIAL"
 *   link <title> | <destination>     a hotspot link: a URL, or "#name" for the node of that
 *                                    name (or id) in the same drawing; the title may be empty
 *                                    ("link | #Lamp"); in a 3D model (.vds) a tap opens the
 *                                    node's first URL link; a drawing (.cgm) lists the links
 *                                    in the tapped hotspot's popup
 *
 *   rect, meta, veid and link belong to the node above them.
 *
 * Procedures and portfolios:
 *
 *   procedure <name>
 *   portfolio <name>
 *   step <id> <name>                 a step of the procedure or portfolio above; id a whole
 *                                    number 0 or above, unique among steps
 *   description <text>               the step's description; more lines add lines
 *   consumes <node id> <node id> ... nodes that the step consumes (parts list filter)
 *   thumbnail <Base64 PNG>           the step's thumbnail
 *
 *   description, consumes and thumbnail belong to the step above them.
 *
 * Anything else (an unknown keyword, a missing value, a number that isn't one, an id used twice,
 * an id that names no node, bad Base64) makes the file BADFORMAT. A missing file gives
 * FILENOTFOUND, an unreadable one ACCESSDENIED. A small example:
 *
 *   MODEL 1
 *   thumbnail iVBORw0KGgo...
 *   node 1 - Pump
 *     rect 10 10 300 200
 *     meta Material = Steel
 *   node 2 1 Cover
 *     rect 20 20 100 60
 *     link Supplier | https://example.com/cover
 *   procedure Service
 *     step 100 Remove cover
 *       description Undo the four bolts.
 *       consumes 2
 */
final class ModelFile {

	/** The version that the MODEL statement must give. */
	private static final int VERSION = 1;
	/** A load reports progress this many times while it reads the nodes and procedures. */
	private static final int PROGRESS_STEPS = 10;
	/** Pause after each progress step, so that a load takes a moment and can be cancelled. */
	private static final long PROGRESS_PAUSE_MS = 30;

	/** A node of the scene tree, with its visibility and selection state. */
	static final class Node {
		long id;
		/** -1 for a top-level node. */
		long parent = -1;
		String name;
		/** left, top, width, height; null when the node has no area. */
		float[] rect;
		final List<String[]> metadata = new ArrayList<String[]>();
		final List<String[]> veids = new ArrayList<String[]>();
		/** title, destination */
		final List<String[]> links = new ArrayList<String[]>();
		final List<Long> children = new ArrayList<Long>();
		boolean visible = true;
		boolean selected = false;
	}

	/** A step of a procedure or portfolio. */
	static final class Step {
		long id;
		String name;
		String description = "";
		final List<Long> consumes = new ArrayList<Long>();
		byte[] thumbnail;
		Procedure owner;
	}

	/** A procedure or portfolio. */
	static final class Procedure {
		String name;
		final List<Step> steps = new ArrayList<Step>();
	}

	/** Says why a file can't be read. */
	private static final class ReadFailure extends Exception {
		private static final long serialVersionUID = 1L;

		final DVLRESULT result;

		ReadFailure(DVLRESULT result, String why) {
			super(why);
			this.result = result;
		}
	}

	/** The path of the file, "" for the empty scene. */
	final String path;
	/** True for a 2D drawing (a .cgm file). */
	final boolean drawing;
	String password;
	byte[] thumbnail;
	String locationPrefix;
	/** All nodes in file order. */
	final Map<Long, Node> nodes = new LinkedHashMap<Long, Node>();
	final List<Long> topLevel = new ArrayList<Long>();
	final List<Procedure> procedures = new ArrayList<Procedure>();
	final List<Procedure> portfolios = new ArrayList<Procedure>();
	final Map<Long, Step> steps = new HashMap<Long, Step>();

	// Reader state: what the statements that belong to something belong to.
	private boolean m_versionRead;
	private Node m_lastNode;
	private Procedure m_lastProcedure;
	private Step m_lastStep;

	ModelFile(String path) {
		this.path = path;
		drawing = path.toLowerCase().endsWith(".cgm");
	}

	/**
	 * The path of a file URL: "file:" and the slashes after it are dropped (the app passes
	 * "file:///" + an absolute path, so four slashes, or "file://" + path, or a plain path), and
	 * doubled slashes inside the path count as one.
	 */
	static String toPath(String url) {
		String path = url;
		if (path.startsWith("file:")) {
			path = path.substring("file:".length());
		}
		path = path.replaceAll("/{2,}", "/");
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		return path;
	}

	/**
	 * Loads a model into a scene (DVLCore.LoadScene), reporting progress to the viewer up to 100
	 * when it succeeds. DVLClient.cancelLoading() during the load gives INTERRUPTED.
	 */
	static DVLRESULT load(String url, String password, DVLScene scene) {
		DVLClient.loadStarted();
		try {
			String path = toPath(url);
			List<String> lines = readLines(path);
			ModelFile model = new ModelFile(path);
			int next = model.readFileStatements(lines);
			if (model.password != null && !model.password.equals(password)) {
				return DVLRESULT.ENCRYPTED;
			}
			int bodyLines = lines.size() - next;
			for (int part = 1; part <= PROGRESS_STEPS; part++) {
				if (DVLClient.loadCancelled()) {
					return DVLRESULT.INTERRUPTED;
				}
				int end = lines.size() - bodyLines + bodyLines * part / PROGRESS_STEPS;
				for (; next < end; next++) {
					model.readStatement(lines.get(next));
				}
				DVLClient.reportProgress(90f * part / PROGRESS_STEPS);
				Thread.sleep(PROGRESS_PAUSE_MS);
			}
			model.checkReferences();
			if (DVLClient.loadCancelled()) {
				return DVLRESULT.INTERRUPTED;
			}
			scene.setModel(model);
			DVLClient.reportProgress(100f);
			return DVLRESULT.OK;
		} catch (ReadFailure e) {
			return e.result;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return DVLRESULT.INTERRUPTED;
		} catch (OutOfMemoryError e) {
			return DVLRESULT.OUTOFMEMORY;
		} finally {
			DVLClient.loadEnded();
		}
	}

	/**
	 * Reads only a file's file statements and gives its thumbnail (DVLLibrary.RetrieveThumbnail):
	 * ENCRYPTED for a file with a password, NOTFOUND for one without a thumbnail.
	 */
	static DVLRESULT readThumbnail(String url, SDVLImage out) {
		String path = toPath(url);
		File file = new File(path);
		if (!file.isFile()) {
			return DVLRESULT.FILENOTFOUND;
		}
		List<String> head = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(file), StandardCharsets.UTF_8.newDecoder()
							.onMalformedInput(CodingErrorAction.REPORT)));
			try {
				String line;
				while ((line = reader.readLine()) != null && !startsBody(line)) {
					head.add(line);
				}
			} finally {
				reader.close();
			}
			ModelFile model = new ModelFile(path);
			model.readFileStatements(head);
			if (model.password != null) {
				return DVLRESULT.ENCRYPTED;
			}
			if (model.thumbnail == null) {
				return DVLRESULT.NOTFOUND;
			}
			out.data = model.thumbnail;
			return DVLRESULT.OK;
		} catch (CharacterCodingException e) {
			return DVLRESULT.BADFORMAT;
		} catch (IOException e) {
			return DVLRESULT.ACCESSDENIED;
		} catch (ReadFailure e) {
			return e.result;
		}
	}

	private static List<String> readLines(String path) throws ReadFailure {
		File file = new File(path);
		if (!file.isFile()) {
			throw new ReadFailure(DVLRESULT.FILENOTFOUND, path);
		}
		try {
			return java.nio.file.Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (CharacterCodingException e) {
			throw new ReadFailure(DVLRESULT.BADFORMAT, "not UTF-8 text");
		} catch (IOException e) {
			throw new ReadFailure(DVLRESULT.ACCESSDENIED, e.getMessage());
		}
	}

	/** True for the statements that end the file statements. */
	private static boolean startsBody(String line) {
		String keyword = keyword(line.trim());
		return keyword.equals("node") || keyword.equals("procedure") || keyword.equals("portfolio");
	}

	private static String keyword(String statement) {
		int space = statement.indexOf(' ');
		return space == -1 ? statement : statement.substring(0, space);
	}

	/** Reads the MODEL line and the file statements; returns the index of the first other line. */
	private int readFileStatements(List<String> lines) throws ReadFailure {
		int i = 0;
		for (; i < lines.size() && !startsBody(lines.get(i)); i++) {
			readStatement(lines.get(i));
		}
		if (!m_versionRead) {
			throw new ReadFailure(DVLRESULT.BADFORMAT, "no MODEL line");
		}
		return i;
	}

	private void readStatement(String line) throws ReadFailure {
		String statement = line.trim();
		if (statement.isEmpty() || statement.startsWith("#")) {
			return;
		}
		String keyword = keyword(statement);
		String rest = statement.substring(keyword.length()).trim();
		if (!m_versionRead) {
			if (!keyword.equals("MODEL")) {
				throw bad("the first statement is not MODEL", line);
			}
			if (number(rest, line) != VERSION) {
				throw new ReadFailure(DVLRESULT.WRONGVERSION, line);
			}
			m_versionRead = true;
			return;
		}
		boolean fileStatement = m_lastNode == null && m_lastProcedure == null;
		if (keyword.equals("password") && fileStatement) {
			password = value(rest, line);
		} else if (keyword.equals("locationPrefix") && fileStatement) {
			locationPrefix = value(rest, line);
		} else if (keyword.equals("thumbnail") && (fileStatement || m_lastStep != null)) {
			byte[] png = base64(value(rest, line), line);
			if (fileStatement) {
				thumbnail = png;
			} else {
				m_lastStep.thumbnail = png;
			}
		} else if (keyword.equals("node")) {
			readNode(rest, line);
		} else if (keyword.equals("rect") && m_lastNode != null) {
			String[] values = rest.split("\\s+");
			if (values.length != 4) {
				throw bad("rect needs left, top, width and height", line);
			}
			float[] rect = new float[4];
			for (int k = 0; k < 4; k++) {
				try {
					rect[k] = Float.parseFloat(values[k]);
				} catch (NumberFormatException e) {
					throw bad("not a number", line);
				}
			}
			m_lastNode.rect = rect;
		} else if (keyword.equals("meta") && m_lastNode != null) {
			m_lastNode.metadata.add(pair(rest, "=", line));
		} else if (keyword.equals("veid") && m_lastNode != null) {
			m_lastNode.veids.add(pair(rest, "=", line));
		} else if (keyword.equals("link") && m_lastNode != null) {
			String[] link = pair(rest, "|", line);
			if (link[1].isEmpty()) {
				throw bad("link needs a destination", line);
			}
			m_lastNode.links.add(link);
		} else if (keyword.equals("procedure") || keyword.equals("portfolio")) {
			Procedure procedure = new Procedure();
			procedure.name = value(rest, line);
			(keyword.equals("procedure") ? procedures : portfolios).add(procedure);
			m_lastProcedure = procedure;
			m_lastStep = null;
			m_lastNode = null;
		} else if (keyword.equals("step") && m_lastProcedure != null) {
			readStep(rest, line);
		} else if (keyword.equals("description") && m_lastStep != null) {
			m_lastStep.description = m_lastStep.description.isEmpty() ? rest
					: m_lastStep.description + "\n" + rest;
		} else if (keyword.equals("consumes") && m_lastStep != null) {
			for (String id : value(rest, line).split("\\s+")) {
				m_lastStep.consumes.add(number(id, line));
			}
		} else {
			throw bad("unknown or misplaced statement", line);
		}
	}

	private void readNode(String rest, String line) throws ReadFailure {
		String[] values = rest.split("\\s+", 3);
		if (values.length < 3) {
			throw bad("node needs an id, a parent id and a name", line);
		}
		Node node = new Node();
		node.id = number(values[0], line);
		node.name = values[2];
		if (nodes.containsKey(node.id)) {
			throw bad("node id used twice", line);
		}
		if (values[1].equals("-")) {
			topLevel.add(node.id);
		} else {
			node.parent = number(values[1], line);
			Node parent = nodes.get(node.parent);
			if (parent == null) {
				throw bad("the parent is not declared above", line);
			}
			parent.children.add(node.id);
		}
		nodes.put(node.id, node);
		m_lastNode = node;
		m_lastProcedure = null;
		m_lastStep = null;
	}

	private void readStep(String rest, String line) throws ReadFailure {
		String[] values = rest.split("\\s+", 2);
		if (values.length < 2) {
			throw bad("step needs an id and a name", line);
		}
		Step step = new Step();
		step.id = number(values[0], line);
		step.name = values[1];
		if (steps.containsKey(step.id)) {
			throw bad("step id used twice", line);
		}
		step.owner = m_lastProcedure;
		m_lastProcedure.steps.add(step);
		steps.put(step.id, step);
		m_lastStep = step;
	}

	/** Every node that a step consumes must exist. */
	private void checkReferences() throws ReadFailure {
		for (Step step : steps.values()) {
			for (Long id : step.consumes) {
				if (!nodes.containsKey(id)) {
					throw bad("step " + step.id + " consumes no node " + id, "");
				}
			}
		}
	}

	private static ReadFailure bad(String why, String line) {
		return new ReadFailure(DVLRESULT.BADFORMAT, why + ": " + line);
	}

	private static String value(String rest, String line) throws ReadFailure {
		if (rest.isEmpty()) {
			throw bad("a value is missing", line);
		}
		return rest;
	}

	private static long number(String text, String line) throws ReadFailure {
		try {
			long n = Long.parseLong(text.trim());
			if (n < 0) {
				throw bad("ids are 0 or above", line);
			}
			return n;
		} catch (NumberFormatException e) {
			throw bad("not a whole number", line);
		}
	}

	/** "name = value" (or "title | destination"); the second part is "" when there is none. */
	private static String[] pair(String rest, String separator, String line) throws ReadFailure {
		int at = rest.indexOf(separator);
		String first = at == -1 ? rest : rest.substring(0, at).trim();
		String second = at == -1 ? "" : rest.substring(at + separator.length()).trim();
		if (first.isEmpty() && separator.equals("=")) {
			throw bad("a name is missing", line);
		}
		return new String[] { first, second };
	}

	private static byte[] base64(String text, String line) throws ReadFailure {
		try {
			return Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			throw bad("bad Base64", line);
		}
	}
}

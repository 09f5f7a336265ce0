/*
 * Stand-in for the native OCR engine. It recognises nothing: the "scan" is the text file scan.txt
 * in the engine's root folder (the first argument of recognize), one printed line of the card per
 * line, which the run provides.
 */
package com.renletro.AndroidOCR.ocr.enginewrap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class OCRWrap {
	/** Adds the scan's lines to result; false when there is nothing to read. */
	public boolean recognize(String root, String lib, int mode, int type, boolean lines, String language,
			ArrayList<String> result) {
		File scan = new File(root, "scan.txt");
		try {
			List<String> text = Files.readAllLines(scan.toPath(), StandardCharsets.UTF_8);
			result.addAll(text);
			return !text.isEmpty();
		} catch (Exception e) {
			return false;
		}
	}
}

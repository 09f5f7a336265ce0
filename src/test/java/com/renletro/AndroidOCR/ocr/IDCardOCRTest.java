/*
 * Tests IDCardOCR.getInfo with an empty list and a root folder. The first writes a scan.txt of
 * four lines and expects only the lines of exactly two whitespace-separated parts back as key and
 * value; the second passes a missing folder and expects an empty map and the folder to exist
 * afterwards.
 */
package com.renletro.AndroidOCR.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class IDCardOCRTest {

    @Test
    public void twoPartLinesBecomeKeysAndValues() throws Exception {
        File root = Files.createTempDirectory("ocr").toFile();
        Files.write(new File(root, "scan.txt").toPath(),
                Arrays.asList("姓名 张三", "性别 男", "住址 某市 某路", "公民身份号码"), java.nio.charset.StandardCharsets.UTF_8);
        Map<String, String> expected = new HashMap<>();
        expected.put("姓名", "张三");
        expected.put("性别", "男");
        assertEquals(expected, new IDCardOCR().getInfo(new ArrayList<String>(), "lib", root.getPath()));
    }

    @Test
    public void failedRecognitionGivesAnEmptyMap() throws Exception {
        File root = new File(Files.createTempDirectory("ocr").toFile(), "engine");
        assertTrue(new IDCardOCR().getInfo(new ArrayList<String>(), "lib", root.getPath()).isEmpty());
        assertTrue(root.isDirectory());
    }
}

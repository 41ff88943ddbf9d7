package com.quasatro.survey.core.io;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.core.utils.DirectoryFileIoInterface;
import com.quasatro.core.utils.QFileUtils;

import org.json.JSONException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A copy-sheet file (".cpsx", type "application/cpsx"): a zip holding the copy sheet of a test
 * ("copysheet"), the package the test was played on ("source.qcm"), and a summary record
 * ("cpsxsum"). With a password the copy sheet is encrypted, and reading it needs that password.
 */
public class CPSXFile {
    static final String ENTRY_COPY_SHEET = "copysheet";
    static final String ENTRY_SUMMARY = "cpsxsum";
    static final String ENTRY_SOURCE = "source.qcm";

    final String uriString;
    final CopySheet copySheet;
    final QcmFile sourceQcmFile;

    CPSXFile(String uriString, CopySheet copySheet, QcmFile sourceQcmFile) {
        this.uriString = uriString;
        this.copySheet = copySheet;
        this.sourceQcmFile = sourceQcmFile;
    }

    public String getUriString() {
        return uriString;
    }

    public CopySheet getCopySheet() {
        return copySheet;
    }

    /**
     * The package the test was played on, as stored in the file.
     */
    public QcmFile getSourceQcmFile() {
        return sourceQcmFile;
    }

    /**
     * Writes the copy sheet of a test, with the package it was played on, to the file at uri.
     *
     * @param password null or empty to leave the copy sheet readable without password
     */
    public static void write(String uri, CopySheet copySheet, QPackage source, String password) throws IOException {
        QSummary record = new QSummary(source.getSummary().getTitle());
        byte[] sheet = copySheet.toString().getBytes(StandardCharsets.UTF_8);
        if (password != null && !password.isEmpty())
            sheet = SecurityManager.encrypt(record, password, sheet);
        File file = DirectoryFileIoInterface.resolveFile(QFileUtils.createURI(uri));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
             InputStream sourceContent = source.getSystem().getIoInterface().openInputStream(QFileUtils.createURI(source.getUriString()))) {
            put(zip, ENTRY_SUMMARY, new ByteArrayInputStream(record.toJson().toString().getBytes(StandardCharsets.UTF_8)));
            put(zip, ENTRY_COPY_SHEET, new ByteArrayInputStream(sheet));
            put(zip, ENTRY_SOURCE, sourceContent);
        }
    }

    private static void put(ZipOutputStream zip, String name, InputStream content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        copy(content, zip);
        zip.closeEntry();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
    }

    /**
     * Reads the copy-sheet file at uri.
     *
     * @throws SecurityManager.EncryptionException when the copy sheet is encrypted and the
     *                                             password is missing or wrong
     */
    public static CPSXFile read(String uri, String password) throws QException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(Quasatro.resolveIoInterface(uri).openInputStream(QFileUtils.createURI(uri)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                copy(zip, content);
                entries.put(entry.getName(), content.toByteArray());
            }
        } catch (IOException e) {
            throw new QException("The copy-sheet file " + uri + " could not be read", e);
        }
        if (!entries.containsKey(ENTRY_SUMMARY) || !entries.containsKey(ENTRY_COPY_SHEET) || !entries.containsKey(ENTRY_SOURCE))
            throw new QException("Not a copy-sheet file: " + uri);
        try {
            QSummary record = QSummary.fromString(new String(entries.get(ENTRY_SUMMARY), StandardCharsets.UTF_8));
            byte[] sheet = entries.get(ENTRY_COPY_SHEET);
            if (record.isEncryptionProtected())
                sheet = SecurityManager.decrypt(record, password, sheet);
            CopySheet copySheet = CopySheet.from(new String(sheet, StandardCharsets.UTF_8));
            File source = File.createTempFile("cpsx-source", ".qcm");
            source.deleteOnExit();
            try (OutputStream out = new FileOutputStream(source)) {
                out.write(entries.get(ENTRY_SOURCE));
            }
            return new CPSXFile(uri, copySheet, Quasatro.read(source.getPath()));
        } catch (JSONException | IOException | IllegalArgumentException e) {
            throw new QException("The copy-sheet file " + uri + " could not be read", e);
        }
    }
}

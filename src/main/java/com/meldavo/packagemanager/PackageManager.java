/*
 * Unpacks tar and gzip-compressed tar archives into the package folder tree and reports progress
 * as app-wide broadcasts. extractPackagesBundleToDirectory unpacks a bundle into a temporary
 * <name>_bundle folder, then hands each archive found there to extractPackageToDirectory, which
 * unpacks it, optionally unpacks archives inside the resulting package folder, and deletes the
 * archive. Both go through extractArchive, which detects gzip from the file's first bytes. The
 * singleton's context and root directory are set by the caller: without a context broadcasts are
 * silently dropped, and the path helpers build on the root directory.
 */
package com.meldavo.packagemanager;

import android.content.Context;
import android.content.Intent;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Extracts the app's content packages (tar or tar.gz archives) and knows where each event's
 * packages live: {@code <root>/<eventId>/<package>}, with downloaded package updates in
 * {@code <root>/updates/<eventId>/<package>} until they are applied.
 *
 * A package archive holds one top-level folder named like the archive (e.g. android_app_config.tar
 * holds android_app_config/, an event bundle <eventId>.tar.gz holds <eventId>/). A bundle is a tar
 * of such package archives.
 */
public class PackageManager {

    private static final String UPDATES_DIRECTORY = "updates";

    private static PackageManager instance;

    private Context context;
    private File packagesRootDirectory;

    public static synchronized PackageManager getInstance() {
        if (instance == null) {
            instance = new PackageManager();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPackagesRootDirectory(File packagesRootDirectory) {
        this.packagesRootDirectory = packagesRootDirectory;
    }

    public File getPackageDirectory(String eventIdentifier) {
        return new File(packagesRootDirectory, eventIdentifier);
    }

    public File getSubpackageDirectory(String eventIdentifier, String packageName) {
        return new File(getPackageDirectory(eventIdentifier), packageName);
    }

    /** Where an update of the package is downloaded and extracted (it need not exist). */
    public File getSubpackageUpdateDirectory(String eventIdentifier, String packageName) {
        if (packagesRootDirectory == null) {
            return null;
        }
        // For example, root /data/pk, event abc and package android_app_config give
        // /data/pk/updates/abc/android_app_config.
        return new File(new File(new File(packagesRootDirectory, UPDATES_DIRECTORY), eventIdentifier), packageName);
    }

    public File createSubpackageUpdateDirectory(String eventIdentifier, String packageName) {
        File directory = getSubpackageUpdateDirectory(eventIdentifier, packageName);
        directory.mkdirs();
        return directory;
    }

    /**
     * Extracts a package archive into the directory and deletes the archive. With
     * extractNestedPackages, package archives found inside the extracted package folder (an
     * event bundle may hold its sub-packages as archives) are extracted in place too.
     */
    public void extractPackageToDirectory(File archive, File destinationDirectory, boolean extractNestedPackages) throws Exception {
        // The identifier is the archive name without its extension; it is the folder name the
        // archive is expected to unpack into and the package extra of every broadcast sent for it.
        String packageIdentifier = getPackageIdentifier(archive);

        sendPackageBroadcast("BROADCAST_EXTRACT_PACKAGE_STARTED", packageIdentifier, -1);

        // Passing the identifier turns on progress broadcasts for this archive only; the nested
        // archives below pass null and extract without progress.
        extractArchive(archive, destinationDirectory, packageIdentifier);

        // Nested archives are unpacked into the package folder itself, beside the archive, and
        // then deleted; a null listing, as for a missing folder, is skipped.
        if (extractNestedPackages) {
            File packageDirectory = new File(destinationDirectory, packageIdentifier);
            File[] files = packageDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (isArchive(file)) {
                        extractArchive(file, packageDirectory, null);
                        file.delete();
                    }
                }
            }
        }

        // Reached only after extraction succeeded; an exception from extractArchive propagates
        // before this, so the archive stays on disk and no FINISHED broadcast is sent.
        archive.delete();

        sendPackageBroadcast("BROADCAST_EXTRACT_PACKAGE_FINISHED", packageIdentifier, -1);
    }

    /** Extracts every package archive of a bundle into the directory. */
    public boolean extractPackagesBundleToDirectory(File bundle, File destinationDirectory) {
        sendBroadcast(new Intent("BROADCAST_EXTRACT_BUNDLE_STARTED"));
        // Temporary folder, e.g. bundle abc.tar.gz with destination D gives D/abc_bundle; it is
        // removed on both success and failure.
        File bundleDirectory = new File(destinationDirectory, getPackageIdentifier(bundle) + "_bundle");
        try {
            extractArchive(bundle, bundleDirectory, null);

            ArrayList<File> packages = new ArrayList<File>();
            File[] files = bundleDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (isArchive(file)) {
                        packages.add(file);
                    }
                }
            }

            // Progress is the fraction of packages finished, e.g. with 4 packages the broadcasts
            // carry 0.25, 0.5, 0.75 and 1.0. A failing package ends the loop, and packages already
            // extracted stay in the destination.
            for (int i = 0; i < packages.size(); i++) {
                extractPackageToDirectory(packages.get(i), destinationDirectory, true);

                Intent progress = new Intent("BROADCAST_EXTRACT_BUNDLE_PROGRESS_INFO");
                progress.putExtra("BROADCAST_PARAM_PROGRESS", (float) (i + 1) / packages.size());
                sendBroadcast(progress);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileUtils.deleteQuietly(bundleDirectory);
            return false;
        }
        FileUtils.deleteQuietly(bundleDirectory);
        sendBroadcast(new Intent("BROADCAST_EXTRACT_BUNDLE_FINISHED"));
        return true;
    }

    private static boolean isArchive(File file) {
        String name = file.getName();
        // The file must be a regular file with one of the three endings; the name test is
        // case-sensitive.
        return file.isFile() && (name.endsWith(".tar") || name.endsWith(".tar.gz") || name.endsWith(".tgz"));
    }

    private static String getPackageIdentifier(File archive) {
        String name = archive.getName();
        // Names without any of these endings come back unchanged, e.g. foo.tgz gives foo while
        // foo.zip stays foo.zip.
        for (String extension : new String[] {".tar.gz", ".tgz", ".tar"}) {
            if (name.endsWith(extension)) {
                return name.substring(0, name.length() - extension.length());
            }
        }
        return name;
    }

    /** Unpacks a tar or tar.gz archive (recognised by its content) into the directory. */
    private void extractArchive(File archive, File destinationDirectory, String progressIdentifier) throws IOException {
        // Progress compares bytes read from the file with the file's size, so it also works for
        // compressed archives, whose unpacked size is unknown.
        long totalSize = archive.length();
        InputStream fileInput = new BufferedInputStream(new FileInputStream(archive));
        CountingInputStream countingInput = new CountingInputStream(fileInput);
        InputStream input = countingInput;
        // Peeks at the first two bytes and rewinds; the BufferedInputStream below supports
        // mark/reset, and the counting wrapper restores its count so the peek is not counted.
        countingInput.mark(2);
        int b1 = countingInput.read();
        int b2 = countingInput.read();
        countingInput.reset();
        // 0x1f 0x8b starts every gzip stream, so the tar reader is given decompressed data;
        // anything else is read as plain tar, whatever the file name says.
        if (b1 == 0x1f && b2 == 0x8b) {
            input = new GZIPInputStream(countingInput);
        }

        TarArchiveInputStream tarInput = new TarArchiveInputStream(input);
        // The trailing separator makes the prefix test below exact, so a sibling such as
        // /dest-other does not pass as inside /dest.
        String destinationPath = destinationDirectory.getCanonicalPath() + File.separator;
        float lastProgress = 0;
        try {
            destinationDirectory.mkdirs();
            TarArchiveEntry entry;
            while ((entry = tarInput.getNextTarEntry()) != null) {
                File target = new File(destinationDirectory, entry.getName());
                // Canonical paths resolve .. segments and symbolic links; an entry resolving
                // outside the destination aborts the whole extraction with an IOException, leaving
                // entries already written in place.
                if (!target.getCanonicalPath().startsWith(destinationPath)) {
                    throw new IOException("Archive entry outside the destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are created here because an archive need not list a directory
                    // entry before the files inside it.
                    target.getParentFile().mkdirs();
                    OutputStream output = new FileOutputStream(target);
                    try {
                        // Copies only the current entry, since the tar stream stops reads at the
                        // entry's end.
                        IOUtils.copy(tarInput, output);
                    } finally {
                        output.close();
                    }
                }

                // Broadcasts only on rises of at least 5 percent, e.g. with a baseline of 0 a
                // progress of 0.03 sends nothing while 0.06 sends and becomes the new baseline;
                // the value is clamped to 1.
                if (progressIdentifier != null && totalSize > 0) {
                    float progress = Math.min(1f, (float) countingInput.count / totalSize);
                    if (progress - lastProgress >= 0.05f) {
                        lastProgress = progress;
                        sendPackageBroadcast("BROADCAST_EXTRACT_PACKAGE_PROGRESS_INFO", progressIdentifier, progress);
                    }
                }
            }
        } finally {
            tarInput.close();
        }
    }

    private void sendPackageBroadcast(String action, String packageIdentifier, float progress) {
        Intent intent = new Intent(action);
        intent.putExtra("BROADCAST_PARAM_PACKAGE_IDENTIFIER", packageIdentifier);
        // A negative progress means no progress extra; the start and finish broadcasts pass -1.
        if (progress >= 0) {
            intent.putExtra("BROADCAST_PARAM_PROGRESS", progress);
        }
        sendBroadcast(intent);
    }

    private void sendBroadcast(Intent intent) {
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    /** Counts the bytes read from the archive file, for the progress broadcasts. */
    private static class CountingInputStream extends java.io.FilterInputStream {
        long count;
        private long markedCount;

        CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // -1 marks the end of the stream and is not counted.
            if (b >= 0) {
                count++;
            }
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int n = super.read(buffer, offset, length);
            if (n > 0) {
                count += n;
            }
            return n;
        }

        @Override
        public synchronized void mark(int readLimit) {
            super.mark(readLimit);
            markedCount = count;
        }

        @Override
        public synchronized void reset() throws IOException {
            super.reset();
            count = markedCount;
        }
    }
}

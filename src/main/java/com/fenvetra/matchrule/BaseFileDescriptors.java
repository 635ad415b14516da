/*
 * Builds one protobuf file descriptor with no dependencies during class initialization and hands
 * the same instance to every caller. A failure while building shows up as a failure to initialize
 * the class on its first use.
 */
package com.fenvetra.matchrule;

import com.google.protobuf.Descriptors.FileDescriptor;

/**
 * Holds the file descriptor that the match rule messages' file ({@link ProtocolDescriptors}) depends on. The first
 * commit has no descriptor data for it, so it is built from an empty file description.
 */
public final class BaseFileDescriptors {
    private static final FileDescriptor fileDescriptor =
            FileDescriptor.internalBuildGeneratedFileFrom(new String[] {""}, new FileDescriptor[0]);

    private BaseFileDescriptors() {
    }

    public static FileDescriptor getFileDescriptor() {
        return fileDescriptor;
    }
}

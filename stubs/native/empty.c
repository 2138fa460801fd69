/*
 * Stand-in for the camera SDK's native libraries (libvvw, libvideonetclient-lib, libProtocol_APIs):
 * built empty so that Protocol_APIs loads; the SDK's native functions are not rebuilt.
 */

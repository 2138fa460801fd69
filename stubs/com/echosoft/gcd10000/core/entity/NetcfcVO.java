package com.echosoft.gcd10000.core.entity;

/**
 * Stand-in for the camera SDK's entity that its native calls return; no member is used here.
 */
public class NetcfcVO {
}

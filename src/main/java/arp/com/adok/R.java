package arp.com.adok;

public final class R {}

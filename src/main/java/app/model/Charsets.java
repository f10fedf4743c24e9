/*
 * Resolves UTF-8 once into a shared constant when the class loads. It also checks that UTF-16, its
 * byte-order variants, US-ASCII and ISO-8859-1 resolve, but keeps none of them.
 */
package app.model;

import java.nio.charset.Charset;

import runtime.Assertions;

public abstract class Charsets {

	public static final Charset UTF8;

	static {
		Charset charset = Charset.forName("UTF-8");
		Assertions.checkNotNullValue(charset, "forName(...)");
		UTF8 = charset;
		Assertions.checkNotNullValue(Charset.forName("UTF-16"), "forName(...)");
		Assertions.checkNotNullValue(Charset.forName("UTF-16BE"), "forName(...)");
		Assertions.checkNotNullValue(Charset.forName("UTF-16LE"), "forName(...)");
		Assertions.checkNotNullValue(Charset.forName("US-ASCII"), "forName(...)");
		Assertions.checkNotNullValue(Charset.forName("ISO-8859-1"), "forName(...)");
	}
}

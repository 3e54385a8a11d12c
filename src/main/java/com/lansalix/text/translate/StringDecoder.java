package com.lansalix.text.translate;

/** StringLookup under its second name. */
public class StringDecoder extends StringLookup {
}

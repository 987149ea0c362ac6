/*
 * A checked exception with no message or fields of its own.
 */
package org.norvadex.commons.crypto;

public class CryptoException extends Exception {
}

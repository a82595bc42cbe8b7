/* Stand-in for rn-fetch-blob's FileProvider: it hands on to androidx's. */
package com.RNFetchBlob.Utils;

public class FileProvider extends androidx.core.content.FileProvider {
}

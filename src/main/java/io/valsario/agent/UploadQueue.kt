/*
 * Declares UploadQueue, a class with no members or behavior.
 */
package io.valsario.agent

class UploadQueue {

}

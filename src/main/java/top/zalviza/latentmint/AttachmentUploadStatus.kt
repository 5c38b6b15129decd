/*
 * Lists the upload stages a pending chat attachment passes through.
 */
package top.zalviza.latentmint

enum class AttachmentUploadStatus { PREPARING, UPLOADING, READY, FAILED, DELETING }

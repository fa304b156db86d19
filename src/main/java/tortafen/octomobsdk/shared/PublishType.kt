/*
 * Lists eight publishing targets as plain constants with no properties.
 */
package tortafen.octomobsdk.shared

enum class PublishType(){
    GOOGLE,
    STANDALONE,
    HUAWEI,
    RUSTORE,
    XIAOMI,
    SAMSUNG,
    APPBAZAR,
    OPPO
}

// Stand-in for the VK ID SDK's captcha activity (com.vk.id:vkid), not served here: the project
// only names the type.
package com.vk.id.captcha.web

import android.app.Activity

class VKCaptchaWebViewActivity : Activity()

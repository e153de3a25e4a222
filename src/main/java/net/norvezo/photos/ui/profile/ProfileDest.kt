package net.norvezo.photos.ui.profile

// ---------------- 二级页面目的地 ----------------

/** 个人页内部的导航目的地。 */
internal enum class ProfileDest { Home, Storage, Backup, Restore, Declarations, Feedback, Form, Diagnostics, License }

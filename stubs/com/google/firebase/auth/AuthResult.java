// Stand-in for Firebase Auth's AuthResult; the app reads none of it.
package com.google.firebase.auth;

public interface AuthResult {
}

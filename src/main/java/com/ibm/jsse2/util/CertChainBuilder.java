/*
 * Validates a presented X.509 certificate chain against a set of trusted certificates through the
 * platform PKIX certificate path API. The constructors turn the trusted certificates into builder
 * parameters and a subject-to-public-key index. Each validateChain call clones those parameters,
 * optionally adds an algorithm checker, then either validates an already ordered chain up to its
 * first trusted certificate or hands all certificates to a path builder. Both routes return the
 * certified chain with the anchor's certificate appended and wrap security failures in
 * ChainValidationException.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.util.AlgorithmConstraints;

import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

public final class CertChainBuilder
  extends ChainBuilderBase
{
  private final Set<X509Certificate> trustedCertificates;
  private final PKIXBuilderParameters builderParameters;
  /**
   * Starts at -1 and is set only when a chain goes through the private validator route, never by
   * buildPath, so it holds the length of the last validated chain without its anchor.
   */
  private int pathLength;
  /**
   * Groups trusted public keys by subject, so a presented certificate that is not byte-identical
   * to a trusted one still counts as trusted when its subject and key both match.
   */
  private final Map<X500Principal, List<PublicKey>> publicKeysBySubject;
  private final CertificateFactory certificateFactory;
  private final boolean verifySignatures;
  private static final boolean revocationEnabled;
  
  CertChainBuilder(String variant, Collection<X509Certificate> trustedCertificates)
  {
    super(strings[2], variant);
    this.pathLength = -1;
    // A Set argument is kept by reference, while the anchors and key index below are built once
    // from its contents at this point.
    if ((trustedCertificates instanceof Set)) {
      this.trustedCertificates = ((Set)trustedCertificates);
    } else {
      this.trustedCertificates = new HashSet(trustedCertificates);
    }
    Set<TrustAnchor> trustAnchors = new HashSet();
    for (X509Certificate certificate : trustedCertificates) {
      // Null name constraints, so each anchor carries the whole trusted certificate, which
      // appendTrustAnchor later needs.
      trustAnchors.add(new TrustAnchor(certificate, null));
    }
    try
    {
      this.builderParameters = new PKIXBuilderParameters(trustAnchors, null);
    }
    catch (InvalidAlgorithmParameterException e)
    {
      // PKIXBuilderParameters rejects an empty anchor set, so an empty trusted collection ends
      // here as an unchecked exception.
      throw new RuntimeException(strings[9] + e.toString(), e);
    }
    configureRevocation(variant);
    
    this.publicKeysBySubject = new HashMap();
    for (X509Certificate certificate : trustedCertificates)
    {
      X500Principal subject = certificate.getSubjectX500Principal();
      List<PublicKey> keys = null;
      if (this.publicKeysBySubject.containsKey(subject))
      {
        keys = this.publicKeysBySubject.get(subject);
      }
      else
      {
        keys = new ArrayList();
        this.publicKeysBySubject.put(subject, keys);
      }
      keys.add(certificate.getPublicKey());
    }
    try
    {
      this.certificateFactory = CertificateFactory.getInstance(strings[6], strings[8]);
    }
    catch (CertificateException e)
    {
      throw new RuntimeException(strings[11], e);
    }
    catch (NoSuchProviderException e)
    {
      throw new RuntimeException(strings[7], e);
    }
    this.verifySignatures = variant.equals(strings[10]);
  }
  
  /**
   * Uses the caller's parameters object as given, without configureRevocation; validateChain works
   * on clones, so per-call changes do not reach it. Anchors given only as name and key add nothing
   * to the trusted set or key index.
   */
  CertChainBuilder(String variant, PKIXBuilderParameters parameters)
  {
    super(strings[2], variant);
    this.pathLength = -1;
    this.trustedCertificates = new HashSet();
    Set<TrustAnchor> trustAnchors = parameters.getTrustAnchors();
    for (TrustAnchor trustAnchor : trustAnchors)
    {
      X509Certificate trustedCertificate = trustAnchor.getTrustedCert();
      if (trustedCertificate != null) {
        this.trustedCertificates.add(trustedCertificate);
      }
    }
    this.builderParameters = parameters;
    
    this.publicKeysBySubject = new HashMap();
    for (X509Certificate certificate : this.trustedCertificates)
    {
      X500Principal subject = certificate.getSubjectX500Principal();
      List<PublicKey> keys = null;
      if (this.publicKeysBySubject.containsKey(subject))
      {
        keys = this.publicKeysBySubject.get(subject);
      }
      else
      {
        keys = new ArrayList();
        this.publicKeysBySubject.put(subject, keys);
      }
      keys.add(certificate.getPublicKey());
    }
    try
    {
      this.certificateFactory = CertificateFactory.getInstance(strings[6], strings[8]);
    }
    catch (CertificateException e)
    {
      throw new RuntimeException(strings[11], e);
    }
    catch (NoSuchProviderException e)
    {
      throw new RuntimeException(strings[7], e);
    }
    this.verifySignatures = variant.equals(strings[10]);
  }
  
  @Override
  public Collection getTrustedCertificates()
  {
    return this.trustedCertificates;
  }
  
  public int getPathLength()
  {
    return this.pathLength;
  }
  
  private void configureRevocation(String variant)
  {
    // Reference comparison; the decoded strings are interned, so an equal literal passed as the
    // variant matches. Only these two variants take the revocation flag from the static property,
    // every other variant turns revocation off.
    if ((variant == strings[13]) || (variant == strings[14])) {
      this.builderParameters.setRevocationEnabled(revocationEnabled);
    } else {
      this.builderParameters.setRevocationEnabled(false);
    }
  }
  
  public PKIXBuilderParameters getBuilderParameters()
  {
    return this.builderParameters;
  }
  
  @Override
  X509Certificate[] validateChain(X509Certificate[] unsorted, Collection<X509Certificate> otherCerts, AlgorithmConstraints constraints, Object parameter)
    throws CertificateException
  {
    if ((unsorted == null) || (unsorted.length == 0)) {
      throw new CertificateException(strings[0]);
    }
    // The clone absorbs the checker, date, trust anchor and cert store changes made further on,
    // keeping the shared parameters the same for every call.
    PKIXBuilderParameters params = (PKIXBuilderParameters)this.builderParameters.clone();
    if (constraints != null) {
      params.addCertPathChecker(new AlgorithmChecker(constraints));
    }
    X500Principal previousIssuer = null;
    for (int i = 0; i < unsorted.length; i++)
    {
      X509Certificate certificate = unsorted[i];
      X500Principal subject = certificate.getSubjectX500Principal();
      // Each certificate after the first must be issued by its predecessor's subject; at the first
      // break the chain is treated as unordered and the path builder reorders it from all supplied
      // certificates.
      if ((i != 0) && 
        (!subject.equals(previousIssuer))) {
        return buildPath(unsorted, otherCerts, params);
      }
      // For [leaf, intermediate, root] with root trusted, i is 2, so the prefix [leaf,
      // intermediate] is validated and root comes back as the appended anchor.
      if ((this.trustedCertificates.contains(certificate)) || ((this.publicKeysBySubject.containsKey(subject)) && ((this.publicKeysBySubject.get(subject)).contains(certificate.getPublicKey()))))
      {
        // A trusted first certificate is returned alone, with no validation.
        if (i == 0) {
          return new X509Certificate[] { unsorted[0] };
        }
        X509Certificate[] prefix = new X509Certificate[i];
        System.arraycopy(unsorted, 0, prefix, 0, prefix.length);
        return validateChain(prefix, params);
      }
      previousIssuer = certificate.getIssuerX500Principal();
    }
    X509Certificate last = unsorted[(unsorted.length - 1)];
    X500Principal lastCertIssuer = last.getIssuerX500Principal();
    X500Principal lastSubject = last.getSubjectX500Principal();
    // No presented certificate is trusted, but the last one may be issued by a trusted subject;
    // self-issued certificates are excluded so they fall through to the branches below.
    if ((this.publicKeysBySubject.containsKey(lastCertIssuer)) && (!lastCertIssuer.equals(lastSubject)) && (matchesIssuerKey(this.publicKeysBySubject.get(lastCertIssuer), last))) {
      return validateChain(unsorted, params);
    }
    if (this.verifySignatures)
    {
      if (unsorted.length > 1)
      {
        X509Certificate[] shorter = new X509Certificate[unsorted.length - 1];
        System.arraycopy(unsorted, 0, shorter, 0, shorter.length);
        try
        {
          // The last certificate becomes the only anchor for the shortened chain; a failure there
          // surfaces as that call's exception, otherwise the untrusted exception below follows.
          params.setTrustAnchors(Collections.singleton(new TrustAnchor(last, null)));
        }
        catch (InvalidAlgorithmParameterException e)
        {
          throw new CertificateException(e);
        }
        validateChain(shorter, params);
      }
      throw new ChainValidationException(ChainValidationException.UNTRUSTED);
    }
    return buildPath(unsorted, otherCerts, params);
  }
  
  private boolean matchesIssuerKey(List<PublicKey> candidateIssuerKeys, X509Certificate cert)
  {
    // Any exception from verify counts as a mismatch and the next key is tried; an empty key list
    // yields false. When signatures are not verified, the subject match made by the caller is
    // enough.
    if (this.verifySignatures)
    {
      for (PublicKey key : candidateIssuerKeys) {
        try
        {
          cert.verify(key);
          return true;
        }
        catch (Exception e) {}
      }
      return false;
    }
    return true;
  }
  
  private static X509Certificate[] appendTrustAnchor(CertPath result, TrustAnchor trustAnchor)
    throws CertificateException
  {
    List<? extends Certificate> certificates = result.getCertificates();
    X509Certificate[] chain = new X509Certificate[certificates.size() + 1];
    // The array has one spare slot, which List.toArray sets to null; the anchor certificate fills
    // it next.
    certificates.toArray(chain);
    X509Certificate trustAnchorCertificate = trustAnchor.getTrustedCert();
    // Only anchors built from a name and key lack a certificate, which is possible with
    // caller-supplied parameters.
    if (trustAnchorCertificate == null) {
      throw new ChainValidationException(strings[5]);
    }
    chain[(chain.length - 1)] = trustAnchorCertificate;
    return chain;
  }
  
  private void applyValidationDate(PKIXBuilderParameters params)
  {
    // The inherited validation date, when set, replaces the current time for validity checks.
    Date date = this.validationDate;
    if (date != null) {
      params.setDate(date);
    }
  }
  
  private X509Certificate[] validateChain(X509Certificate[] unsorted, PKIXBuilderParameters params)
    throws CertificateException
  {
    try
    {
      applyValidationDate(params);
      
      CertPathValidator validator = CertPathValidator.getInstance(strings[2], strings[3]);
      
      CertPath path = this.certificateFactory.generateCertPath(Arrays.asList(unsorted));
      // Set before validate runs, so it keeps this length even when validation then throws.
      this.pathLength = unsorted.length;
      
      PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult)validator.validate(path, params);
      return appendTrustAnchor(path, result.getTrustAnchor());
    }
    catch (GeneralSecurityException e)
    {
      throw new ChainValidationException(strings[12] + e.toString(), e);
    }
  }
  
  private X509Certificate[] buildPath(X509Certificate[] unsorted, Collection<X509Certificate> existingChain, PKIXBuilderParameters params)
    throws CertificateException
  {
    try
    {
      applyValidationDate(params);
      
      X509CertSelector targetConstraints = new X509CertSelector();
      // Pins the end of the built path to the first presented certificate, whatever order the rest
      // arrive in.
      targetConstraints.setCertificate(unsorted[0]);
      params.setTargetCertConstraints(targetConstraints);
      
      // The presented certificates plus any extra ones supply the intermediates the builder may
      // need.
      Collection<X509Certificate> chainCerts = new ArrayList();
      chainCerts.addAll(Arrays.asList(unsorted));
      if (existingChain != null) {
        chainCerts.addAll(existingChain);
      }
      params.addCertStore(CertStore.getInstance(strings[1], new CollectionCertStoreParameters(chainCerts), strings[3]));
      CertPathBuilder pathBuilder = CertPathBuilder.getInstance(strings[2], strings[3]);
      PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) pathBuilder.build(params);
      
      return appendTrustAnchor(result.getCertPath(), result.getTrustAnchor());
    }
    catch (GeneralSecurityException e)
    {
      throw new ChainValidationException(strings[4] + e.toString(), e);
    }
  }
  
  private static final String[] strings;
  static
  {
    String[] encoded = {
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", ""
    };
    // Each string is XOR-masked with a repeating five-value key
    int[] key = { 44, 40, 3, 97, 98 };
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++)
    {
      char[] data = encoded[i].toCharArray();
      for (int j = 0; j < data.length; j++) {
        data[j] = ((char)(data[j] ^ key[j % 5]));
      }
      decoded[i] = new String(data).intern();
    }
    strings = decoded;
    // Runs after strings is assigned, since the property name is one of the decoded strings; the
    // privileged block lets the property be read under a security manager.
    revocationEnabled = ((Boolean)AccessController.doPrivileged(new GetBooleanAction(strings[15]))).booleanValue();
  }
}

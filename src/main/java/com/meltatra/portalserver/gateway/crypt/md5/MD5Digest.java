/*
 * Wraps MD5 with digest, update and reset methods that call its engine methods, so each digest
 * call also resets the object.
 */
package com.meltatra.portalserver.gateway.crypt.md5;

public final class MD5Digest extends MD5
{
   public MD5Digest()
   {
      super();
   }

   public byte[] digest()
   {
      return this.engineDigest();
   }

   /**
    * Hashes this buffer appended to anything fed earlier, not the buffer alone.
    */
   public byte[] digest(final byte[] buffer)
   {
      this.engineUpdate(buffer, 0, buffer.length);
      return this.engineDigest();
   }

   public void reset()
   {
      this.engineReset();
   }

   public void update(final byte b)
   {
      this.engineUpdate(b);
   }

   public void update(final byte[] buffer)
   {
      this.engineUpdate(buffer, 0, buffer.length);
   }

   public void update(final byte[] buffer, final int offset, final int length)
   {
      this.engineUpdate(buffer, offset, length);
   }
}
